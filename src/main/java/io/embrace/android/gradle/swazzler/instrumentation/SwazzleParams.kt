/*
 * Declares the per-variant settings that AsmTasks fills from SwazzlerExtension and the visitor
 * factory reads while transforming. Each setting is a Gradle Property marked @Input, so a changed
 * value changes the transform's inputs.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.InstrumentationParameters
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.compile.swazzler.SwazzleFilter
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Input

/**
 * Configuration parameters used across the [ClassVisitorFactory] and [ClassVisitor]. Note that
 * this uses lazy evaluation dispatched by gradle.
 */
interface SwazzleParams : InstrumentationParameters {
    @get:Input
    val logLevel: Property<Logger.EmbraceLogLevel>

    @get:Input
    val disabled: Property<Boolean>

    @get:Input
    val swazzleFilter: Property<SwazzleFilter>

    /**
     * This carries no setting of its own. AsmTasks puts either 0L or the current time here to vary
     * the inputs.
     */
    @get:Input
    val invalidate: Property<Long>

    @get:Input
    val shouldInstrumentFirebaseMessaging: Property<Boolean>

    @get:Input
    val shouldInstrumentWebview: Property<Boolean>

    @get:Input
    val shouldInstrumentOkHttp: Property<Boolean>

    @get:Input
    val shouldInstrumentOnLongClick: Property<Boolean>

    @get:Input
    val shouldInstrumentOnClick: Property<Boolean>
}
