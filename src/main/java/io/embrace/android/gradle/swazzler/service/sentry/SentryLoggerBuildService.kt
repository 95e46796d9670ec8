package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.SentryLevel
import org.gradle.api.provider.Property
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Build service that holds the [DefaultSentryLogger] shared by the whole build. The logger is
 * created on first use and gets the static data tags then; Sentry is closed with the
 * service.
 */
abstract class SentryLoggerBuildService :
    BuildService<SentryLoggerBuildService.Params>,
    AutoCloseable,
    SentryLogger {

    interface Params : BuildServiceParameters {
        /**
         * Absent when build data collection is disabled; then no static data tags are added.
         */
        val staticData: Property<BuildStaticData>
    }

    /**
     * Kept as a Lazy, not only as a delegated property, so close() can ask whether the logger was
     * created.
     */
    private val lazyDelegate = lazy { initializeDelegate() }
    private val delegate: SentryLogger by lazyDelegate

    protected open fun initializeDelegate(): SentryLogger {
        val sentryLogger = DefaultSentryLogger()
        // The static data tags are added once, when the logger is first created.
        parameters.staticData.orNull?.let { sentryLogger.addStaticDataTags(it) }
        return sentryLogger
    }

    override fun addStaticDataTags(buildStaticData: BuildStaticData) = delegate.addStaticDataTags(buildStaticData)

    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) =
        delegate.setAppSentryTags(apiToken, appId, variant)

    override fun addBreadcrumb(message: String) = delegate.addBreadcrumb(message)

    override fun sendException(throwable: Throwable) = delegate.sendException(throwable)

    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) =
        delegate.sendEvent(level, message, appId, swazzlerVersion, variant)

    /**
     * Sentry was only initialised if the logger was used, so there is nothing to close otherwise.
     */
    override fun close() {
        // Without this check, close would create the logger only to close it.
        if (lazyDelegate.isInitialized()) {
            delegate.close()
        }
    }
}
