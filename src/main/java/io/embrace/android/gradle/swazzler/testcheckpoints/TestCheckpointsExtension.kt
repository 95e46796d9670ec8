/*
 * Gives the project one place to keep its test checkpoints wrapper.
 */
package io.embrace.android.gradle.swazzler.testcheckpoints

import io.embrace.android.gradle.swazzler.service.sentry.ProvidedTestCheckpoints
import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Property

/**
 * Holds the project's test checkpoints, set by SetupTestCheckpoints.
 */
open class TestCheckpointsExtension(objectFactory: ObjectFactory) {

    /**
     * The property has no value until it is set, and it accepts only the ProvidedTestCheckpoints
     * wrapper.
     */
    val testCheckpoints: Property<ProvidedTestCheckpoints> = objectFactory.property(
        ProvidedTestCheckpoints::class.java
    )
}
