/*
 * For each application variant it is given, registers the resource injection task and fills its
 * inputs from the Embrace per-variant extension entry that has the variant's name. It then adds
 * the task's output directory to the variant's generated resource folders. That folder is passed
 * as a file collection derived from the task provider, so whatever consumes the variant's
 * generated resources also depends on the task.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Registers the tasks required to inject the resources required by the Embrace SDK build information.
 */
@Suppress("UnstableApiUsage")
class ResourcesInjectionRegistration(
    private val project: Project
) : Action<ApplicationVariant> {
    private val logger: Logger<ResourcesInjectionRegistration> = Logger.newLogger(
        ResourcesInjectionRegistration::class.java
    )
    /**
     * Resolved once at construction; requireNotNull throws IllegalArgumentException if the
     * extension was not added to the project before this object is built.
     */
    private val embraceExtensionInternal: EmbraceExtensionInternal =
        requireNotNull(project.extensions.findByType(EmbraceExtensionInternal::class.java))

    /**
     * getByName throws when no variant entry matches variant.name, so the extension needs an entry
     * for every variant this action runs on.
     */
    override fun execute(variant: ApplicationVariant) {
        // The resource injection task.
        val resourceInjectionTask = registerTask(
            project = project,
            name = ResourceInjectionTask.NAME,
            type = ResourceInjectionTask::class.java,
            variant = variant,
            sentryVariantData = embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData,
            configuration = {
                val variantExtension = embraceExtensionInternal
                    .variants
                    .getByName(variant.name)
                ndkEnabled.set(embraceExtensionInternal.ndkEnabled)
                appId.set(variantExtension.appId)
                flavorName.set(variantExtension.flavorName)
                sdkConfig.set(variantExtension.sdkConfig)
                buildTypeName.set(variantExtension.buildTypeName)
                buildId.set(variantExtension.buildId)
                generatedEmbraceResourcesDirectory.set(
                    variantExtension.embraceBuildGeneratedResourcesPath
                )
            }
        )

        variant.registerGeneratedResFolders(
            project.files(
                resourceInjectionTask.flatMap {
                    // Mapping through the task provider, rather than reading the path directly,
                    // keeps the producing task attached to the folder collection.
                    it.generatedEmbraceResourcesDirectory
                }
            )
        )

        logger.info(
            "Successfully registered Gradle task: " +
                "{name=${resourceInjectionTask.name}, variant=${variant.name}}."
        )
    }
}
