/*
 * Registers a shared build service for test checkpoints, wraps its provider in a
 * ProvidedTestCheckpoints, hands it to every checkpoint-aware task and exposes it through a
 * project extension. Invoking the class runs three steps in order: build the wrapped provider,
 * configure tasks, then create the extension. The same wrapped object goes to the tasks and the
 * extension and is returned to the caller. When checkpoints are enabled, every task whose name
 * starts with "lint" is also disabled.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.service.sentry.ProvidedTestCheckpoints
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Project
import org.gradle.api.file.Directory
import org.gradle.api.provider.Provider

internal class SetupTestCheckpoints {
    operator fun invoke(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): SwazzlerTestCheckPoints {
        val testCheckpoints = getTestCheckpoints(project, rootProjectDir, isTestCheckpointsEnabled)
        configureTestCheckpointsTasks(project, testCheckpoints, isTestCheckpointsEnabled)
        setTestCheckpointsExtension(project, testCheckpoints)
        return testCheckpoints
    }


    private fun getTestCheckpoints(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): ProvidedTestCheckpoints = ProvidedTestCheckpoints(
        GradleCompatibilityHelper.forUseAtConfigurationTime(
            generateBuildServiceProvider(
                project,
                rootProjectDir,
                isTestCheckpointsEnabled
            )
        )
    )

    /**
     * Keyed by the service class name, so a later call in the same build gets the already
     * registered service and its configure block is skipped; parameters from the first
     * registration win.
     */
    private fun generateBuildServiceProvider(
        project: Project,
        rootProjectDir: Directory,
        isTestCheckpointsEnabled: Boolean
    ): Provider<TestCheckpointsBuildService> = project.gradle.sharedServices.registerIfAbsent(
        TestCheckpointsBuildService::class.java.name,
        TestCheckpointsBuildService::class.java
    ) {
        it.parameters.rootProjectDir.set(rootProjectDir)
        it.parameters.testCheckpointsEnabled.set(isTestCheckpointsEnabled)
    }

    private fun configureTestCheckpointsTasks(
        project: Project,
        testCheckpoints: ProvidedTestCheckpoints,
        isTestCheckpointsEnabled: Boolean
    ) {
        // For any Tasks that are testCheckpointsTask, set parameters.
        project.tasks.withType(TestCheckpointsAwareTask::class.java)
            .configureEach {
                // Declaring the service lets Gradle track which tasks use it; the cast back to the
                // service provider type is unchecked at runtime.
                @Suppress("UNCHECKED_CAST")
                it.usesService(testCheckpoints.delegate as Provider<TestCheckpointsBuildService>)
                it.testCheckpoints.set(testCheckpoints)
            }
        if (isTestCheckpointsEnabled) {
            project.logger.info("Disabling lint tasks for swazzler-tests")
            // configureEach is lazy, so it also catches lint tasks registered after this point.
            project.tasks.configureEach {
                if (it.name.startsWith("lint")) {
                    it.enabled = false
                }
            }
        }
    }

    private fun setTestCheckpointsExtension(project: Project, testCheckpoints: ProvidedTestCheckpoints) {
        // Gradle rejects a second extension with the same name, so this setup can run only once
        // per project.
        project.extensions.create(
            "testcheckpoints-extension",
            TestCheckpointsExtension::class.java,
            project.objects
        ).also {
            it.testCheckpoints.set(testCheckpoints)
        }
    }
}
