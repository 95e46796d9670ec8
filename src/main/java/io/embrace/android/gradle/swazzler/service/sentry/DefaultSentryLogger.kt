package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message
import org.gradle.util.GradleVersion

internal const val SENTRY_TAG_APP_ID = "app-id"

internal const val SENTRY_TAG_API_TOKEN = "api-token"

internal const val SENTRY_TAG_GRADLE_VERSION = "gradle-version"

internal const val SENTRY_TAG_AGP_VERSION = "android-gradle-plugin-version"

internal const val SENTRY_TAG_SWAZZLE_VERSION = "swazzle-version"

internal const val SENTRY_TAG_VARIANT = "variant"

internal const val DSN = "https://SENTRY_PUBLIC_KEY@sentry.example/41"

internal const val FLUSH_TIMEOUT_MS = 5000L

/**
 * The number of leading api-token characters left unmasked. Tokens shorter than this make
 * setAppSentryTags throw.
 */
internal const val OBFUSCATION_START_INDEX = 8

/**
 * Object that handles sending data to the Sentry Error Reporting system.
 *
 * This object is configured for the static data that is gathered during the build, and can be
 * configured with variant specific data. Once the object is configured, the added information is
 * sent to the Sentry server along with the events and exceptions sent from this object.
 */
internal class DefaultSentryLogger : SentryLogger {
    private val logger = Logger.newLogger(DefaultSentryLogger::class.java)

    /**
     * Configures the Sentry Tags with static data of the build.
     */
    override fun addStaticDataTags(buildStaticData: BuildStaticData) {
        // A failure reading any getter skips the remaining tags but only logs a warning, so the
        // build carries on.
        try {
            addTag("build_cache_enabled", buildStaticData.buildCacheEnabled)
            addTag("agp_cache_enabled", buildStaticData.agpBuildCacheEnabled)
            addTag("config_cache_enabled", buildStaticData.configurationCacheEnabled)
            addTag("gradle_command", buildStaticData.userGradleCommand)
            addTag("parallel_exec_enabled", buildStaticData.isGradleParallelExecutionEnabled)
            addTag("jvm_args", buildStaticData.jvmArgs)
            addTag("operating_system", buildStaticData.operatingSystem)
            addTag("build_env", buildStaticData.buildEnvironment)
            addTag("jre_version", buildStaticData.jreVersion)
            addTag("jdk_version", buildStaticData.jdkVersion)
        } catch (exc: Throwable) {
            logger.warn("Failed to set static data on Sentry, continuing...", exc)
        }
    }

    /**
     * Configures Sentry to add an Api token and the associated app id tags to the errors sent to Sentry.
     * Only the first characters of the Api token are kept; the rest is masked.
     *
     * @param[apiToken] The Api token of the app.
     * @param[appId] The app id of the app.
     * @param[variant] The app variant the tags belong to.
     */
    override fun setAppSentryTags(apiToken: String, appId: String, variant: String) {
        val obfuscatedApiToken = apiToken.substring(0, OBFUSCATION_START_INDEX) + "************************"
        // The variant suffix keeps each variant's tags apart, e.g. "api-token-release" and
        // "api-token-debug".
        addTag(SENTRY_TAG_API_TOKEN + "-$variant", obfuscatedApiToken)
        addTag(SENTRY_TAG_APP_ID + "-$variant", appId)
    }

    /**
     * Adds a tag onto subsequent errors that are sent to the Sentry Server.
     */
    @Synchronized
    private fun addTag(key: String, value: Any?) {
        // Blank keys are dropped. A null value is sent as the text "null", because Kotlin's
        // Any?.toString() returns it.
        if (key.isNotBlank()) {
            Sentry.setTag(key, value.toString())
        }
    }

    /**
     * Adds a breadcrumb to the Sentry logging library.
     * Breadcrumbs are log messages that are sent to the Sentry server to aid in the debugging of
     * errors that the server encounters.
     */
    @Synchronized
    override fun addBreadcrumb(message: String) {
        Sentry.addBreadcrumb(message)
    }

    /**
     * Sends an exception to the Sentry Server for error reporting.
     */
    @Synchronized
    override fun sendException(throwable: Throwable) {
        // Exceptions from the Sentry client are logged instead of rethrown, so failed reporting
        // does not fail the task.
        try {
            Sentry.captureException(throwable)
        } catch (e: Exception) {
            logger.error("An exception was thrown by the Sentry client while attempting to send an exception.", e)
        }
    }

    /**
     * Sends an event without a Throwable to the Sentry server.
     */
    override fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String) {
        val event = SentryEvent()

        val msg = Message()
        msg.message = message
        event.message = msg
        event.level = level
        // These tags are set on this event only, unlike addTag, which applies to all later events.
        event.setTag(SENTRY_TAG_APP_ID, appId)
        event.setTag(SENTRY_TAG_SWAZZLE_VERSION, swazzlerVersion)
        event.setTag(SENTRY_TAG_VARIANT, variant)

        Sentry.captureEvent(event)
    }

    /**
     * Closes the Sentry client.
     */
    override fun close() {
        Sentry.close()
    }

    /**
     * The logger property above is initialised before this block runs, and the block runs before
     * any method can be called.
     */
    init {
        // Sentry is initialised before the version tags are set, so those tags reach the
        // configured client.
        Sentry.init(SentryOptionsConfiguration)
        addTag(SENTRY_TAG_GRADLE_VERSION, GradleVersion.current())
        addTag(SENTRY_TAG_AGP_VERSION, AgpVersion.CURRENT.version.toString())
    }
}
