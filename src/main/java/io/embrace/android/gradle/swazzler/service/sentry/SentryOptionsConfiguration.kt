/*
 * Builds the options handed to Sentry.init: the fixed DSN, environment and release from
 * BuildConfig, a 5000 ms flush timeout, and sampling of every trace.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.sentry.Sentry
import io.sentry.SentryOptions
import wellenia.BuildConfig

internal object SentryOptionsConfiguration : Sentry.OptionsConfiguration<SentryOptions> {
    override fun configure(options: SentryOptions) {
        options.dsn = DSN
        // Stack frames from io.embrace packages are marked as in-app.
        options.addInAppInclude("io.embrace")
        options.environment = BuildConfig.ENV
        options.flushTimeoutMillis = FLUSH_TIMEOUT_MS
        options.release = BuildConfig.VERSION
        options.tracesSampleRate = 1.0
    }
}
