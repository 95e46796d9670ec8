package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * An exception that occurred inside the Swazzle Sentry client.
 */
internal class SentryException : SwazzlerException()
