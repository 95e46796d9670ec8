package io.embrace.android.gradle.swazzler.service.sentry

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Implement this interface to have access to the [SentryLogger] Gradle build service
 */
interface SentryAwareTask : Task {

    /**
     * Internal, so the logger does not count as a task input.
     */
    @get:Internal
    val sentryLogger: Property<SentryLogger>
}
