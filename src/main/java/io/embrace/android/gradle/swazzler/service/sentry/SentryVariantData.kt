package io.embrace.android.gradle.swazzler.service.sentry

import java.io.Serializable

/**
 * The app data of a variant that [SentryLogger.activateVariant] puts on the Sentry tags.
 */
data class SentryVariantData(
    val variantName: String,
    val appId: String,
    val apiToken: String,
) : Serializable
