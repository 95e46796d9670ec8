/*
 * Acts as a per-variant action that registers one NDK upload task, copies settings from the
 * internal Embrace extension and the variant extension onto it, and then hands the task provider
 * to NdkUploadTaskConfigurer. The logger, internal extension, project and native architecture
 * files manager are exposed so the configurer, NdkDependenciesCallable and NdkTypeTransformer can
 * read them. configureDependenciesForNative serves the callable's native path. The field
 * initialisers look up extensions when the object is constructed, so those extensions must already
 * be on the project. Registration errors are logged, reported to three sinks and rethrown.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.registerTask
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildReporterExtension
import io.embrace.android.gradle.swazzler.plugin.buildreporter.ProvidedBuildReporter
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryLogger
import io.embrace.android.gradle.swazzler.service.sentry.SentryLoggerExtension
import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import io.embrace.android.gradle.swazzler.util.GradleUtils
import java.util.function.Supplier
import org.gradle.api.Action
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.tasks.TaskProvider

/**
 * Registers an [NdkUploadTask] for each application variant.
 */
class NdkUploadTaskRegistration(
    /**
     * Gradle reference to the current project.
     */
    val project: Project,
    /**
     * A reference to the [SwazzlerTestCheckPoints] instance we can use to report on the status of the
     * task as it proceeds.
     */
    private val testCheckpoints: SwazzlerTestCheckPoints,
    /**
     * An instance of [NativeArchitectureFilesManager] responsible for managing access to
     * native architecture files for the build project.
     */
    val nativeArchitectureFilesManager: NativeArchitectureFilesManager
) : Action<ApplicationVariant> {

    internal val logger = Logger.newLogger(NdkUploadTaskRegistration::class.java)
    /**
     * getByType throws if no extension of that type is registered, so a missing Sentry, build
     * reporter or internal extension fails construction, not execute.
     */
    private val sentryLogger: SentryLogger =
        project.extensions.getByType(SentryLoggerExtension::class.java).sentryLogger.get()
    private val buildReporter: ProvidedBuildReporter =
        project.extensions.getByType(BuildReporterExtension::class.java).buildReporter.get()
    internal val embraceExtensionInternal: EmbraceExtensionInternal =
        project.extensions.getByType(EmbraceExtensionInternal::class.java)

    override fun execute(variant: ApplicationVariant) {
        // Each application variant is expected to have a variant extension with the same name.
        val variantExtension = embraceExtensionInternal.variants.getByName(variant.name)
        logger.debug("Starting to execute NdkUploadTaskRegistration for variant=${variantExtension.name}")

        logger.debug("Ndk has been detected.")
        // Makes registration per variant idempotent: a second execute for the same variant returns
        // here, so the first task and its configuration stay in place.
        if (project.isTaskRegistered(
                "ndkUploadTask",
                variantExtension.name
            )
        ) {
            logger.debug(
                "NDK symbols upload task found for variant ${variantExtension.name} " +
                        "in the task graph. Skipping task registration."
            )
            return
        }

        try {
            // The block receives the new task and copies plugin-wide settings (token, host URL,
            // Unity symbols dir, ndkEnabled) and per-variant settings (appId, paths, architecture
            // files) onto it.
            val ndkUploadTaskProvider = project.registerTask(
                "ndkUploadTask",
                NdkUploadTask::class.java,
                variant,
                embraceExtensionInternal.variants.getByName(variant.name).sentryVariantData
            ) { task ->
                task.apiToken.set(embraceExtensionInternal.apiToken)

                task.appId.set(variantExtension.appId)

                // The variant's generated resources path is passed through MappingDirectoryEnsurer
                // before becoming the task's output resources directory.
                task.generatedEmbraceResourcesDirectory.set(
                    variantExtension.embraceBuildGeneratedResourcesPath.map(
                        MappingDirectoryEnsurer
                    )
                )

                task.urlSymbolUpload.set(embraceExtensionInternal.symbolStoreHostUrl)
                task.unitySymbolsDir.set(embraceExtensionInternal.unitySymbolsDir)

                task.ndkEnabled.set(embraceExtensionInternal.ndkEnabled)

                // The folder string comes from getMappingFileFolder, is mapped through
                // NdkMappingPathTransformer, and is resolved relative to the project build
                // directory.
                task.deobfuscatedFilesDirPath.set(
                    project.layout.buildDirectory.dir(
                        getMappingFileFolder(variantExtension).map(
                            NdkMappingPathTransformer
                        )
                    )
                )

                // The architecture files are fetched from the manager when this block runs, for
                // this specific variant.
                task.setArchitectureFilesForNative(
                    nativeArchitectureFilesManager.getNativeArchitectureFiles(variant)
                )
            }

            logger.debug("Depends on successfully added")

            // Registers the task's generated resources directory as a generated resource folder of
            // the variant, by reading it from the task provider through flatMap.
            variant.registerGeneratedResFolders(
                project.objects.fileCollection()
                    .from(ndkUploadTaskProvider.flatMap { task -> task.generatedEmbraceResourcesDirectory })
            )

            val taskContainer = project.tasks

            logger.debug("Will attempt to configure task=${ndkUploadTaskProvider.name}")

            // Configuration runs only after registration succeeds. The configurer gets this
            // registration, which is the source of the shared state the callable and transformer
            // read, together with the task container and the variant extension.
            ndkUploadTaskProvider.configure(NdkUploadTaskConfigurer(this, taskContainer, variantExtension))
        } catch (e: Exception) {
            // Reporting order is log, test checkpoint, Sentry, then build reporter. The exception
            // is then rethrown, so the variant's registration still fails the build.
            logger.error(
                "Error while registering NdkUploadTask for variant=${variantExtension.name}.",
                e
            )
            testCheckpoints.exception(e)
            sentryLogger.sendException(e)
            buildReporter.onException(e)
            throw e
        }
    }

    /**
     * Appends the variant's externalNativeBuild provider to the caller's list when that task is
     * registered, for example "externalNativeBuildRelease" for variant "release"; otherwise the
     * list is left unchanged.
     */
    internal fun configureDependenciesForNative(
        ndkUploadTaskDependencies: MutableList<TaskProvider<Task>>,
        variantExtension: EmbraceExtensionInternal.VariantExtension
    ) {
        logger.debug("Configuring ndk for native")
        val externalNativeBuildTaskName = "externalNativeBuild${variantExtension.name.capitalize()}"
        val externalNativeBuildTask = project.tryGetTaskProvider(
            externalNativeBuildTaskName
        )
        if (externalNativeBuildTask != null) {
            logger.debug("task=$externalNativeBuildTaskName successfully found")
        } else {
            logger.debug("task=$externalNativeBuildTaskName not found")
        }

        if (externalNativeBuildTask.isTaskRegistered()) {
            logger.debug("Task=$externalNativeBuildTaskName is registered")
            logger.debug("NdkUploadTask must run after externalNativeBuildTask")
            // The !! assumes isTaskRegistered returned true only for a non-null provider.
            ndkUploadTaskDependencies.add(externalNativeBuildTask!!)
            logger.debug("Successfully set NdkUploadTask to run after $externalNativeBuildTaskName")
        } else {
            logger.debug("task=$externalNativeBuildTaskName is not registered")
        }
    }

    /**
     * Combines the flavor name and the build type through FlavorBuildTypeJoiner. When the
     * variant has no flavor name, EmptyFolderCallable supplies one.
     */
    private fun getMappingFileFolder(variantExtension: EmbraceExtensionInternal.VariantExtension): Provider<String> {
        // The supplier creates an empty ListProperty from project.objects whenever it is invoked,
        // and that property is handed to GradleUtils.zip along with the flavor and build type
        // providers.
        return GradleUtils.zip(
            Supplier<ListProperty<Any>> { project.objects.listProperty(Any::class.java) },
            variantExtension.flavorName.orElse(project.provider(EmptyFolderCallable)),
            variantExtension.buildTypeName,
            FlavorBuildTypeJoiner
        )
    }
}
