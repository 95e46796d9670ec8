package io.embrace.android.gradle.swazzler.service.sentry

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
