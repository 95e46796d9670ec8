package io.embrace.android.gradle.swazzler.testcheckpoints

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Implement this interface to have access to the [SwazzlerTestCheckPoints] Gradle build service
 */
interface TestCheckpointsAwareTask : Task {

    /**
     * Internal, so the checkpoint service is not a task input and does not affect up-to-date
     * checks.
     */
    @get:Internal
    val testCheckpoints: Property<SwazzlerTestCheckPoints>
}
