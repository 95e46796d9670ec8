/*
 * Builds the ClassVisitor chain for one class. Starting from AGP's nextClassVisitor, it optionally
 * inserts a TraceClassVisitor, then wraps the chain in each adapter whose parameter flag is on and
 * whose accept(classContext) matches. Each new adapter wraps the previous one, so the last one
 * added, OnClickClassAdapter, is outermost and sees the class events first, while the chain always
 * ends at nextClassVisitor. The logger callback takes a message lambda, so the caller decides
 * whether a string is built at all.
 */
package io.embrace.android.gradle.swazzler.instrumentation

import com.android.build.api.instrumentation.ClassContext
import com.android.build.api.instrumentation.InstrumentationContext
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.instrumentation.visitor.FirebaseMessagingServiceClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OkHttpClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.OnLongClickClassAdapter
import io.embrace.android.gradle.swazzler.instrumentation.visitor.WebViewClientClassAdapter
import java.io.PrintWriter
import org.gradle.api.provider.Property
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.util.TraceClassVisitor

fun createClassVisitorImpl(
    classContext: ClassContext,
    nextClassVisitor: ClassVisitor,
    instrumentationContext: InstrumentationContext,
    parameters: Property<SwazzleParams>,
    logger: (() -> String) -> Unit,
): ClassVisitor {
    // This is the ASM API level reported by AGP. Every adapter is built with it so that it matches
    // the visitor it delegates to.
    val api = instrumentationContext.apiVersion.get()
    var nextConfiguredClassVisitor = nextClassVisitor
    val className = classContext.currentClassData.className


    logger { "Visiting class $className, superClasses=${classContext.currentClassData.superClasses}" }

    // Install TraceClassVisitor in place of nextClassVisitor if level is debug.
    if (parameters.get().logLevel.get() <= Logger.EmbraceLogLevel.DEBUG) {
        // The tracer sits directly in front of nextClassVisitor, beneath all adapters. At debug
        // level it therefore prints each class to standard output as rewritten by the adapters.
        nextConfiguredClassVisitor =
            TraceClassVisitor(nextConfiguredClassVisitor, PrintWriter(System.out.writer()))
    }

    // Each check is independent, so several adapters can wrap the same class. A class that matches
    // none gets back nextClassVisitor, or the tracer, unchanged.
    if (parameters.get().shouldInstrumentFirebaseMessaging.get() &&
        FirebaseMessagingServiceClassAdapter.accept(classContext)) {
        nextConfiguredClassVisitor =
            FirebaseMessagingServiceClassAdapter(api, nextConfiguredClassVisitor, logger)

        logger { "Instrumenting FirebaseMessagingService in $className" }
    }

    if (parameters.get().shouldInstrumentWebview.get() &&
        WebViewClientClassAdapter.accept(classContext)) {
        nextConfiguredClassVisitor =
            WebViewClientClassAdapter(api, nextConfiguredClassVisitor, logger)

        logger { "Instrumenting WebViewClient in $className" }
    }

    if (parameters.get().shouldInstrumentOkHttp.get() &&
        OkHttpClassAdapter.accept(classContext)) {
        nextConfiguredClassVisitor =
            OkHttpClassAdapter(api, nextConfiguredClassVisitor, logger)

        logger { "Instrumenting OkHttp in $className" }
    }

    if (parameters.get().shouldInstrumentOnLongClick.get() &&
        OnLongClickClassAdapter.accept(classContext)) {
        nextConfiguredClassVisitor =
            OnLongClickClassAdapter(api, nextConfiguredClassVisitor, logger)

        logger { "Instrumenting OnLongClickListener in $className" }
    }

    if (parameters.get().shouldInstrumentOnClick.get() &&
        OnClickClassAdapter.accept(classContext)) {
        nextConfiguredClassVisitor =
            OnClickClassAdapter(api, nextConfiguredClassVisitor, logger)

        logger { "Instrumenting OnClickListener in $className" }
    }

    return nextConfiguredClassVisitor
}
