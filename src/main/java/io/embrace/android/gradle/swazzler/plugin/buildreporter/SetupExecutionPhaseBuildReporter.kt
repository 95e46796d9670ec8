/*
 * Wires a project's build reporting to a build-wide Gradle shared service. Static build data is
 * gathered as a lazy provider and passed, with the injection provider and configuration-phase
 * flag, as the service's parameters. That service is also subscribed to task-completion events.
 * The resulting ProvidedBuildReporter is handed to every BuildReporterAwareTask, stored in a
 * project extension, and returned to the caller.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProvider
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase.GradlePhaseInfo
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isTestCheckpointsEnabled
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

private const val EXTENSION_BUILD_REPORTER = "build-reporter"

internal class SetupExecutionPhaseBuildReporter {
    /**
     * Should run once per project, because the extension creation at the end fails if the name is
     * already registered.
     */
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): ProvidedBuildReporter {
        val buildReporterProvider = getBuildReporterProvider(
            dependencyInjectionProvider,
            project,
            systemWrapper,
            variantConfigurations,
            buildIdProvider,
            gradlePhaseInfo
        )
        // configureEach is lazy, so tasks of this type registered after this call are still wired.
        configureBuildReporterTasks(project, buildReporterProvider)
        setBuildReporterExtension(project, buildReporterProvider)
        return buildReporterProvider
    }

    private fun getBuildReporterProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>
    ): ProvidedBuildReporter {
        val providers = project.providers
        // Collection is deferred behind a Provider, so static data is computed only when the
        // service parameters are read.
        val staticData = BuildStaticDataCollector.collect(
            project,
            providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )

        return ProvidedBuildReporter(
            generateBuildServiceProvider(dependencyInjectionProvider, project, staticData, gradlePhaseInfo)
        )
    }

    @Suppress("UNCHECKED_CAST")
    private fun generateBuildServiceProvider(
        dependencyInjectionProvider: Provider<out DependencyInjectionProvider>,
        project: Project,
        staticData: Provider<BuildStaticData>,
        gradlePhaseInfo: Provider<out GradlePhaseInfo>,
    ): Provider<BuildInfoReporterService> {
        val gradle = project.gradle
        // Keyed by the class name, so all projects in a build share one service. If it is already
        // registered, the existing instance is returned and this configure block does not run,
        // leaving the first project's parameters in effect.
        val serviceProvider = gradle.sharedServices.registerIfAbsent(
            BuildInfoReporterService::class.java.name,
            BuildInfoReporterService::class.java
        ) {
            it.parameters {
                it.getIsCollectBuildDataDisabled().set(project.isCollectBuildDataDisabled)
                it.getIsTesting().set(project.isTestCheckpointsEnabled)
                it.buildStaticData.set(staticData)
                // The cast is unchecked because of generic erasure, so a provider of another
                // DependencyInjectionProvider type would surface only when the value is used.
                it.dependencyInjectionProvider.set(
                    dependencyInjectionProvider as Provider<DependencyInjectionProviderBuildService>
                )
                // Mapped lazily, so the flag reflects the phase info when the service reads it,
                // not when this code runs.
                it.getDidGradleConfigurationPhaseRan()
                    .set(gradlePhaseInfo.map { gradlePhaseInfo -> gradlePhaseInfo.didConfigurationPhaseRan() })
            }
        }

        // let the reporter service receive task completion events
        @Suppress("UnstableApiUsage")
        project.objects.newInstance(
            BuildEventsListenerRegistryProvider::class.java
        ).buildEventsListenerRegistry?.onTaskCompletion(serviceProvider)

        return serviceProvider
    }

    @Suppress("UNCHECKED_CAST")
    private fun configureBuildReporterTasks(
        project: Project,
        buildReporter: ProvidedBuildReporter
    ) {
        project.tasks.withType(BuildReporterAwareTask::class.java).configureEach {
            // The cast holds because the delegate was built from generateBuildServiceProvider.
            // usesService lets Gradle account for the task's use of the shared service.
            it.usesService(buildReporter.delegate as Provider<BuildInfoReporterService>)
            it.buildReporter.set(buildReporter)
        }
    }

    private fun setBuildReporterExtension(project: Project, buildReporter: ProvidedBuildReporter) {
        // Exposes the same reporter instance under "build-reporter" so other code can look it up
        // from the project.
        val buildReporterExtension = project.extensions.create(
            EXTENSION_BUILD_REPORTER,
            BuildReporterExtension::class.java,
            project.objects
        )
        buildReporterExtension.buildReporter.set(buildReporter)
    }
}
