package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.AsmClassVisitorFactory
import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.ClassData
import io.embrace.android.gradle.swazzler.Logger
import org.objectweb.asm.ClassVisitor

/**
 * The logger is tagged with the factory class, so messages from this file show up under that name.
 */
private val logger = Logger.newLogger(SwazzleAsmClassVisitorFactory::class.java)

/**
 * Instantiated by AGP for each variant, with [SwazzleParams] injected; builds the chain of class
 * adapters for every class that [isInstrumentable] lets through.
 */
abstract class SwazzleAsmClassVisitorFactory : AsmClassVisitorFactory<SwazzleParams> {

    override fun createClassVisitor(
        classContext: ClassContext,
        nextClassVisitor: ClassVisitor
    ): ClassVisitor = createClassVisitorImpl(
        classContext,
        nextClassVisitor,
        instrumentationContext,
        parameters
    ) { message ->
        // The message is only built when debug logging is on for this build.
        if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) {
            logger.debug(message())
        }
    }

    /**
     * Nothing is instrumented when swazzling is disabled, nor classes matching the classSkipList.
     */
    override fun isInstrumentable(classData: ClassData): Boolean =
        !parameters.get().disabled.get() &&
            !parameters.get().swazzleFilter.get().shouldSkip(classData.className)
}
