/*
 * Registers, per Android application variant, a task that generates React Native sourcemaps, and
 * hooks it in as a lazy dependency of that variant's copy-bundled-JS task. The class runs as an
 * Action for each variant. It returns early when the generator is already registered for that
 * variant. Otherwise it watches every task through configureEach for the one named
 * copy<Variant>BundledJs. On that task it adds a Callable dependency, which checks the disable
 * flag and the presence of package<Variant> before registering the generator. The generator's file
 * inputs are wired as providers that hold no value when the file is missing on disk.
 */
package io.embrace.android.gradle.swazzler.plugin.reactnative

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import java.util.concurrent.Callable
import org.apache.commons.lang3.StringUtils
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.file.RegularFile
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Prefix handed to isTaskRegistered and registerTask together with the variant name.
 */
private const val SOURCEMAP_GENERATOR_NAME = "embraceRNSourcemapGeneratorFor"
/**
 * Name of the project property read as a map for RnSourcemapPathFinder; the safe cast passes null
 * when the property is absent or is not a Map.
 */
private const val REACT_PROPERTY = "react"

internal class EmbraceRnSourcemapGeneratorTaskRegistration(
    private val project: Project,
    private val swazzlerExtension: SwazzlerExtension,
    private val embraceExtensionInternal: EmbraceExtensionInternal
) :
    Action<ApplicationVariant> {


    private val logger = Logger.newLogger(this::class.java)

    override fun execute(variant: ApplicationVariant) {
        logger.debug("About to register ReactNativeBundleRetrieverTask")
        val isTaskRegistered =
            isTaskRegistered(
                project,
                SOURCEMAP_GENERATOR_NAME,
                variant.name
            )

        // Returning here keeps a repeated execute for the same variant from registering a second
        // generator task.
        if (isTaskRegistered) {
            logger.debug(
                "Embrace React Native sourcemap generator task found for variant ${variant.name} " +
                    "in the task graph. Skipping task registration."
            )
            return
        }

        logger.debug("EmbraceRNSourcemapGeneratorTask not registered, will attempt to register it")

        // StringUtils.capitalize upper-cases only the first character, so variant "freeRelease"
        // gives "copyFreeReleaseBundledJs".
        val wantedTaskName = "copy${StringUtils.capitalize(variant.name)}BundledJs"
        logger.debug(
            "Attempting to configure EmbraceRNSourcemapGeneratorTask." +
                " Will iterate over all configured tasks in order to find task=$wantedTaskName"
        )

        // configureEach applies to tasks that already exist and to those created later, so the
        // match still happens if the copy task is added after this runs; the debug line is logged
        // for every task configured.
        project.tasks.configureEach {
            logger.debug("ConfigureEach for task=${it.name}")
            if (it.name == wantedTaskName) {
                configureCopyBundledJsTask(task = it, variant = variant)
            }
        }
    }

    private fun configureCopyBundledJsTask(task: Task, variant: ApplicationVariant) {
        logger.debug("This task is the one we were looking for. Will attempt to add depends on.")
        // Gradle calls this Callable only when it resolves the task's dependencies, so the disable
        // flag and the package task lookup are read late rather than at registration; an empty
        // list adds no dependency.
        task.dependsOn(
            object : Callable<Any> {
                override fun call(): Any {
                    val disableRNBundleTask = swazzlerExtension.disableRNBundleRetriever.get()
                    if (disableRNBundleTask) {
                        logger.info("React Native bundle retriever task is disabled by Embrace config for variant ${variant.name}.")
                        return emptyList<Any>()
                    }
                    logger.info("React Native bundle retriever task is enabled for variant ${variant.name}.")
                    logger.debug("Our Callable object has been called. We will try to build the task we want to depend on.")
                    // For variant "release" this is "packageRelease".
                    val packageTaskName = "package${StringUtils.capitalize(variant.name)}"
                    logger.debug("Will try to get task provider for task=$packageTaskName")
                    val packageTaskProvider =
                        tryGetTaskProvider(
                            project,
                            packageTaskName
                        )
                    // The generator is registered only when the package task exists, and returning
                    // its TaskProvider makes it a dependency of the copy task.
                    return if (packageTaskProvider != null) {
                        logger.debug("TaskProvider for task=$packageTaskName successfully found")
                        val embraceBundleRetrieverProvider = createRnSourcemapGeneratorTaskProvider(variant)
                        logger.info("Successfully registered Gradle task: $SOURCEMAP_GENERATOR_NAME")
                        logger.debug("Successfully added EmbraceRNSourcemapGeneratorTask as a dependency of task=${task.name}")
                        embraceBundleRetrieverProvider
                    } else {
                        logger.debug("TaskProvider for task=$packageTaskName was not found")
                        emptyList<Any>()
                    }
                }
            }
        )
    }

    private fun createRnSourcemapGeneratorTaskProvider(variant: ApplicationVariant): TaskProvider<EmbraceRnSourcemapGeneratorTask> {
        return registerTask(
            project = project,
            taskName = SOURCEMAP_GENERATOR_NAME,
            taskType = EmbraceRnSourcemapGeneratorTask::class.java,
            variant = variant,
            sentryVariantData = embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData,
            configureAction = object : Action<EmbraceRnSourcemapGeneratorTask> {
                // Sets the generator's credentials and file inputs from the Embrace extension, the
                // variant's settings and the react property map.
                override fun execute(rnTask: EmbraceRnSourcemapGeneratorTask) {

                    rnTask.apiToken.set(embraceExtensionInternal.apiToken)

                    embraceExtensionInternal.variants.getByName(variant.name).let {
                        rnTask.appId.set(it.appId)
                        rnTask.buildId.set(it.buildId)
                    }

                    // The finder gets null when the react property is missing, and the paths below
                    // are then derived from that null map.
                    val sourcemapFinder = RnSourcemapPathFinder(project.findProperty(REACT_PROPERTY) as? Map<*, *>)

                    // The bundle path is resolved against the project directory, and the property
                    // holds no value when that file is missing.
                    rnTask.bundleFileProperty.set(
                        mapProviderIfFileExists(
                            project.layout.projectDirectory.file(
                                sourcemapFinder.getBundleFile(
                                    variant.name,
                                    project.tasks,
                                    project.providers
                                )
                            )
                        )
                    )

                    val embraceSourcemapFileProvider = project.layout.buildDirectory
                        .file(sourcemapFinder.embraceSourcemapFile)

                    val reactNativeSourceMapFileProvider = project.layout.buildDirectory
                        .file(sourcemapFinder.getReactNativeSourcemapFile(variant.dirName))

                    // The Embrace sourcemap is preferred, and the React Native one under
                    // variant.dirName is the fallback; if neither file exists, the property holds
                    // no value.
                    rnTask.sourceMapInputFileProperty.set(
                        mapProviderIfFileExists(embraceSourcemapFileProvider).orElse(
                            mapProviderIfFileExists(reactNativeSourceMapFileProvider)
                        )
                    )

                    // The output JSON path sits under the build directory and is not filtered by
                    // existence, since it is not yet an existing input.
                    rnTask.sourceMapJsonFileProperty.set(
                        project.layout.buildDirectory.file(
                            sourcemapFinder.getSourceMapJson(
                                AndroidCompactedVariantData.from(variant)
                            )
                        )
                    )
                }
            }
        )
    }

    // Maps to no value when the file does not exist on disk
    private fun mapProviderIfFileExists(regularFileProvider: Provider<RegularFile>): Provider<RegularFile> {
        return GradleCompatibilityHelper.map(regularFileProvider, project.providers) { file ->
            file.takeIf {
                // takeIf yields null for a missing file, and that null is what leaves the mapped
                // provider without a value.
                it.asFile.exists()
            }
        }
    }
}
