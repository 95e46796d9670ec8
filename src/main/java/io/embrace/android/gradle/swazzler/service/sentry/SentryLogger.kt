package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.protocol.User

/**
 * Interface to the Sentry Logger.
 */
interface SentryLogger {
    /**
     * Activate a variant to piggy back on the sentry tags.
     *
     * @param[sentryVariantData] Api App Data for the current variant
     */
    fun activateVariant(sentryVariantData: SentryVariantData?) {
        // When the data is null, nothing changes, and tags and the user from an earlier variant
        // stay in place.
        if (sentryVariantData != null) {
            setAppSentryTags(
                apiToken = sentryVariantData.apiToken,
                appId = sentryVariantData.appId,
                variant = sentryVariantData.variantName
            )
            // The user id is the app id, so events from one app share a user. Sentry.setUser
            // replaces any earlier user on the global scope.
            val user = User()
            user.id = sentryVariantData.appId

            Sentry.setUser(user)
        }
    }

    /**
     * Sets static data tags on the Sentry Server.
     */
    fun addStaticDataTags(buildStaticData: BuildStaticData)

    /**
     * Sets the values to add the Api Token and App ID to the Sentry errors.
     */
    fun setAppSentryTags(apiToken: String, appId: String, variant: String)

    /**
     * Adds a breadcrumb to the list of breadcrumbs that will be sent to the Sentry server.
     */
    fun addBreadcrumb(message: String)

    /**
     * Sends an exception to the Sentry server.
     */
    fun sendException(throwable: Throwable)

    /**
     * Sends a Sentry Event to the Sentry Server.
     */
    fun sendEvent(level: SentryLevel, message: String, appId: String, swazzlerVersion: String, variant: String)

    /**
     * Closes this SentryLogger.
     */
    fun close()
}
