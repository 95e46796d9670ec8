/*
 * Forwards each SentryLogger call to the logger held by the provider, resolving the provider on
 * every call. Building this wrapper therefore obtains no logger. A provider without a value makes
 * each call throw instead.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.sentry.SentryLevel
import org.gradle.api.provider.Provider

/**
 * SentryLogger that delegates to a Gradle Provider
 */
class ProvidedSentryLogger(
    val delegate: Provider<out SentryLogger>,
) : SentryLogger {
    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        delegate.get().addStaticDataTags(buildStaticData)
    }

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        delegate.get().setAppSentryTags(apiToken, appId, variant)
    }

    override fun addBreadcrumb(message: String) {
        delegate.get().addBreadcrumb(message)
    }

    /**
     * sendException is the only method that passes the provider through
     * GradleCompatibilityHelper.forUseAtConfigurationTime before resolving it.
     */
    override fun sendException(throwable: Throwable) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().sendException(throwable)
    }

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        delegate.get().sendEvent(level, message, appId, swazzlerVersion, variant)
    }

    override fun close() {
        delegate.get().close()
    }
}
