package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension

import org.gradle.api.Action

/**
 * This action maps the values defined by the user in the SwazzlerExtension containing all the project configuration.
 * These values are mapped to the variant configurations.
 *
 * For example, if the [SwazzlerExtension.disableComposeDependencyInjection] is set to true, the
 * [EmbraceExtensionInternal.disableComposeDependencyInjection] will be set to true as well.
 */
class ProjectNotSmartConfigurationToEmbraceExtensionInternal(
    private val swazzlerExtension: SwazzlerExtension,
) : Action<EmbraceExtensionInternal> {

    /**
     * Passes the property itself rather than its value, so the variant setting follows later
     * changes to the project-level value until it is read.
     */
    override fun execute(extension: EmbraceExtensionInternal) {
        extension.disableComposeDependencyInjection.set(swazzlerExtension.disableComposeDependencyInjection)
    }
}
