package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.SmartDefaultsProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * This action maps the values defined by the user in the SwazzlerExtension containing all the project configuration.
 * These values are mapped to the variant configurations. It differs from
 * [ProjectNotSmartConfigurationToEmbraceExtensionInternal] because it uses smart defaults when the values are not set.
 *
 * For example, if the [SwazzlerExtension.disableDependencyInjection] is false, the
 * [EmbraceExtensionInternal.disableDependencyInjection] takes the smart default for the project. On the other hand if the
 * [SwazzlerExtension.disableDependencyInjection] is set to true, the [EmbraceExtensionInternal.disableDependencyInjection]
 * will be set to true as well.
 */
class ProjectSmartConfigurationToEmbraceExtensionInternal(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {

    private val logger = Logger.newLogger(ProjectSmartConfigurationToEmbraceExtensionInternal::class.java)

    /**
     * The decision is wrapped in a provider so it runs when disableDependencyInjection is read,
     * not when this action executes.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableDependencyInjection.set(
            project.provider {
                // An explicit true from the user always wins and skips the smart default; false,
                // by contrast, does not force false, because the smart default can still turn it
                // on.
                if (swazzlerExtension.disableDependencyInjection.get() == true) {
                    logger.debug("disableDependencyInjection value is true ")
                    return@provider true
                }
                // The smart default is only consulted when the user value is not true, and its
                // result becomes the property value.
                SmartDefaultsProvider.getDisabledDependencyInjectionSmartDefault(project).also {
                    if (it) {
                        logger.debug("Smart default changed disableDependencyInjection to true")
                    } else {
                        logger.debug("disableDependencyInjection value is false")
                    }
                }
            },
        )
    }
}
