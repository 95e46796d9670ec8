/*
 * Gradle Action that sets up an NdkUploadTask from its registration. It gates the task with an
 * NdkEnabledSpec built from the extension's ndkEnabled value and maps the project type lazily into
 * the task's ndkType.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import org.gradle.api.Action
import org.gradle.api.tasks.TaskContainer

class NdkUploadTaskConfigurer(
    internal val registration: NdkUploadTaskRegistration,
    internal val taskContainer: TaskContainer,
    internal val variantExtension: EmbraceExtensionInternal.VariantExtension
) : Action<NdkUploadTask> {
    override fun execute(ndkUploadTask: NdkUploadTask) {
        registration.logger.debug("Starting to configure NdkUploadTask")

        registration.let {
            val ndkEnabled = it.embraceExtensionInternal.ndkEnabled
            ndkUploadTask.onlyIf(NdkEnabledSpec(ndkEnabled))
            val projectType = it.embraceExtensionInternal.projectType
            ndkUploadTask.ndkType.set(projectType.map(NdkTypeTransformer(this)))
        }

        // mustRunAfter only orders tasks and adds no dependency, so the tasks from
        // NdkDependenciesCallable run first only when they are already in the graph.
        ndkUploadTask.mustRunAfter(NdkDependenciesCallable(this))
    }
}
