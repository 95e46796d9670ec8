/*
 * Marks each SentryAwareTask as using the Sentry build service, then gives the task the shared
 * ProvidedSentryLogger.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Action
import org.gradle.api.provider.Provider

internal class SentryTaskConfigAction(private val sentryLogger: ProvidedSentryLogger) : Action<SentryAwareTask> {
    override fun execute(task: SentryAwareTask) {
        // usesService tells Gradle that the task needs this build service while it runs.
        @Suppress("UNCHECKED_CAST")
        task.usesService(sentryLogger.delegate as Provider<SentryLoggerBuildService>)
        task.sentryLogger.set(sentryLogger)
    }
}
