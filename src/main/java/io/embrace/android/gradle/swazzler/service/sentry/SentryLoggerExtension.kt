package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * A project extension whose logger property stays empty until the plugin sets it.
 */
public open class SentryLoggerExtension(objectFactory: ObjectFactory) {

    /**
     * Set by the plugin when it is applied; the same logger the Sentry-aware tasks get.
     */
    public val sentryLogger: Property<ProvidedSentryLogger> = objectFactory
        .property(
            ProvidedSentryLogger::class.java
        )
}
