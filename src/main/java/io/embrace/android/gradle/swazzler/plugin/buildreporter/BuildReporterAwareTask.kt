package io.embrace.android.gradle.swazzler.plugin.buildreporter

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Implement this interface to have access to the [BuildReporter] Gradle build service
 */
public interface BuildReporterAwareTask : Task {

    @get:Internal
    val buildReporter: Property<BuildReporter>
}
