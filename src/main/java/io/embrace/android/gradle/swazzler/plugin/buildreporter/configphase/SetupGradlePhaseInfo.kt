/*
 * Registers a single shared GradlePhaseInfoBuildService for the build, subscribes it to
 * task-completion events, and hands back its provider typed as a GradlePhaseInfo.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project
import org.gradle.api.provider.Provider
import org.gradle.api.services.BuildServiceRegistry

internal object SetupGradlePhaseInfo {

    fun build(project: Project): Provider<out GradlePhaseInfo> {
        return generateBuildServiceProvider(project)
    }

    private fun generateBuildServiceProvider(project: Project): Provider<GradlePhaseInfoBuildService> {
        val services: BuildServiceRegistry = project.gradle.sharedServices

        // registerIfAbsent uses the class name as the key, so every project that calls build gets
        // the same service instance and shares one flag.
        val buildServiceProvider = services.registerIfAbsent(
            GradlePhaseInfoBuildService::class.java.name,
            GradlePhaseInfoBuildService::class.java
        ) {}

        // Subscribing the service to task completion ties it to the execution phase, where
        // onFinish receives each task's finish event.
        project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
            .onTaskCompletion(buildServiceProvider)

        return buildServiceProvider
    }

}
