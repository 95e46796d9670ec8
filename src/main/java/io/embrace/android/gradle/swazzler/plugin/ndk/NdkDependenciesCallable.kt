/*
 * Computes, when called, the task providers that the NDK upload task should depend on, reading
 * shared state from the configurer's registration and variant extension. If ndkEnabled is false,
 * the list comes back empty. Otherwise the project type picks the path. For Unity projects it
 * looks up three variant-named native library tasks and adds at most one provider. For native
 * projects it passes the list to the registration's configureDependenciesForNative unless a custom
 * symbols directory is set; any other type only logs.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.plugin.isTaskRegistered
import io.embrace.android.gradle.swazzler.plugin.tryGetTaskProvider
import io.embrace.android.gradle.swazzler.util.ProjectType
import java.util.concurrent.Callable
import org.gradle.api.Task
import org.gradle.api.tasks.TaskProvider

/**
 * A [Callable] that determines the dependencies of the [NdkUploadTask] based on the project type
 * and on which native library tasks are registered.
 */
internal class NdkDependenciesCallable(
    private val configurer: NdkUploadTaskConfigurer
) : Callable<Any> {
    /**
     * The list is built fresh on every call, so task lookups are repeated each time, and it may be
     * returned empty when no rule matches.
     */
    override fun call(): Any {
        val registration = configurer.registration
        val ndkUploadTaskDependencies = mutableListOf<TaskProvider<Task>>()

        // Uses get() rather than getOrElse, so an absent ndkEnabled value fails here instead of
        // counting as false.
        if (registration.embraceExtensionInternal.ndkEnabled.get()) {
            when (registration.embraceExtensionInternal.projectType.get()) {
                ProjectType.UNITY -> {
                    registration.logger.debug("Configuring ndk for unity")
                    // capitalize() only upper-cases the first character, so variant "freeDebug"
                    // gives "mergeFreeDebugJniLibFolders", and the two names below become
                    // "transformNativeLibsWithMergeJniLibsForFreeDebug" and
                    // "mergeFreeDebugNativeLibs".
                    val mergeJniLibFoldersTaskName =
                        "merge${configurer.variantExtension.name.capitalize()}JniLibFolders"
                    // A null result means no task of that name was found; these three lookups only
                    // log, and the choice of dependency is made further down.
                    val mergeJniLibrariesTask =
                        registration.project.tryGetTaskProvider(mergeJniLibFoldersTaskName)

                    if (mergeJniLibrariesTask != null) {
                        registration.logger.debug("task=$mergeJniLibFoldersTaskName successfully found")
                    } else {
                        registration.logger.debug("task=$mergeJniLibFoldersTaskName not found")
                    }
                    val transformNativeLibsTaskName =
                        "transformNativeLibsWithMergeJniLibsFor${configurer.variantExtension.name.capitalize()}"

                    val transformJniLibrariesTask =
                        registration.project.tryGetTaskProvider(transformNativeLibsTaskName)
                    if (transformJniLibrariesTask != null) {
                        registration.logger.debug("task=$transformNativeLibsTaskName successfully found")
                    } else {
                        registration.logger.debug("task=$transformNativeLibsTaskName not found")
                    }
                    val mergeNativeLibs =
                        "merge${configurer.variantExtension.name.capitalize()}NativeLibs"
                    val mergeNativeLibsTask =
                        registration.project.tryGetTaskProvider(mergeNativeLibs)

                    if (mergeNativeLibsTask != null) {
                        registration.logger.debug("task=$mergeNativeLibs successfully found")
                    } else {
                        registration.logger.debug("task=$mergeNativeLibs not found")
                    }
                    // The JNI lib folders merge task gates everything: without it nothing is
                    // added, even if mergeNativeLibs exists. The !! calls below assume
                    // isTaskRegistered reports true only for a non-null provider.
                    if (mergeJniLibrariesTask.isTaskRegistered()) {
                        registration.logger.debug("task=${mergeJniLibrariesTask?.name} is registered")

                        if (transformJniLibrariesTask.isTaskRegistered()) {
                            registration.logger.debug("task=${transformJniLibrariesTask?.name} is registered")
                            registration.logger.debug("NdkUploadTask must run after mergeJniLibrariesTask")
                            // When the transform task is registered, it is the merge JNI lib
                            // folders task that is added, not the transform task. For "release",
                            // if mergeReleaseJniLibFolders and the transform task are both
                            // registered, the list is [mergeReleaseJniLibFolders]; if only
                            // mergeReleaseNativeLibs is registered alongside the merge task, the
                            // list is [mergeReleaseNativeLibs].
                            ndkUploadTaskDependencies.add(mergeJniLibrariesTask!!)
                            registration.logger.debug("Successfully set NdkUploadTask to run after mergeJniLibrariesTask")
                        } else if (mergeNativeLibsTask.isTaskRegistered()) {
                            registration.logger.debug("task=${mergeNativeLibsTask?.name} is registered")
                            registration.logger.debug("NdkUploadTask must run after mergeNativeLibsTask")
                            ndkUploadTaskDependencies.add(mergeNativeLibsTask!!)
                            registration.logger.debug("Successfully set NdkUploadTask to run after mergeNativeLibsTask")
                        } else {
                            registration.logger.debug("Neither task=${transformJniLibrariesTask?.name} and task=${mergeNativeLibsTask?.name} are registered.")
                        }
                    } else {
                        registration.logger.debug("task=${mergeJniLibrariesTask?.name} is not registered")
                    }
                }

                // With a custom symbols directory set, the list stays empty; otherwise the
                // externalNativeBuild task for the variant may be appended.
                ProjectType.NATIVE -> {
                    if (!registration.nativeArchitectureFilesManager.isCustomSymbolsDirectorySet()) {
                        registration.configureDependenciesForNative(ndkUploadTaskDependencies, configurer.variantExtension)
                    }
                }

                else -> registration.logger.debug(
                    "Failed to configure NDK upload task. " +
                        "Unknown NDK type."
                )
            }
        }
        return ndkUploadTaskDependencies
    }
}
