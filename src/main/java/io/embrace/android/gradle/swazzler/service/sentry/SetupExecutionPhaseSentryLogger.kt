package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticDataCollector
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

/**
 * This class is the entry point into the configuration surrounding the Sentry Error Reporting
 * objects.
 *
 * Sentry can be configured by calling the invoke() method. This method registers a build service
 * that holds the Sentry logger, and configures the tasks that implement `SentryAwareTask` to use it,
 * so that those tasks can send messages directly to the Sentry Server.
 */
internal class SetupExecutionPhaseSentryLogger {
    /**
     * Creates a Sentry Build Service and modifies all tasks configured with the `SentryAwareTask`
     * interface to utilize a sentry logger.
     */
    operator fun invoke(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        // The service provider is built first because both the task wiring and the extension hold
        // onto it.
        val sentryLogger = getSentryLoggerProvider(project, systemWrapper, variantConfigurations, buildIdProvider)
        configureSentryTasks(project, sentryLogger)
        setSentryLoggerExtension(project, sentryLogger)
        return sentryLogger
    }

    private fun getSentryLoggerProvider(
        project: Project,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>
    ): ProvidedSentryLogger {
        val providers = project.providers
        // The static data is collected as a Provider, so its values are only computed when the
        // service reads its parameters.
        val staticData = BuildStaticDataCollector.collect(
            project,
            providers,
            systemWrapper,
            variantConfigurations,
            buildIdProvider
        )
        return ProvidedSentryLogger(generateBuildServiceProvider(project, staticData))
    }

    private fun generateBuildServiceProvider(
        project: Project,
        staticData: Provider<BuildStaticData>
    ): Provider<SentryLoggerBuildService> {
        // The key is the class name, so all projects in the build share one service. The configure
        // block only runs for the first registration, so later projects' staticData is ignored.
        return project.gradle.sharedServices.registerIfAbsent(
            SentryLoggerBuildService::class.java.name,
            SentryLoggerBuildService::class.java
        ) {
            it.parameters.staticData.set(staticData)
        }
    }

    /**
     * Sets up all of the tasks that use the Sentry Service to use the provided sentry logger.
     */
    private fun configureSentryTasks(
        project: Project,
        sentryLogger: ProvidedSentryLogger
    ) {
        // configureEach is lazy and also covers SentryAwareTask tasks registered after this call.
        project.tasks.withType(SentryAwareTask::class.java)
            .configureEach(SentryTaskConfigAction(sentryLogger))
    }

    /**
     * Creates the Sentry Logger extension in the build.gradle files.
     */
    private fun setSentryLoggerExtension(project: Project, sentryLogger: ProvidedSentryLogger) {
        // create throws if "sentry-logger" already exists on this project, so invoke must run only
        // once per project.
        val sentryLoggerExt = project.extensions.create(
            "sentry-logger",
            SentryLoggerExtension::class.java,
            project.objects
        )
        sentryLoggerExt.sentryLogger.set(sentryLogger)
    }
}
