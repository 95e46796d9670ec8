/*
 * Instruments web view clients. accept selects classes that have WebViewClient among their
 * superclasses. HookClassAdapter then prepends a static call to onPageStarted, passing slots 1, 2
 * and 3, which are the view, URL and favicon parameters in the same order.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls WebViewClientSwazzledHooks._preOnPageStarted(view, url, favicon) at the start of
 * onPageStarted in subclasses of WebViewClient.
 */
class WebViewClientClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (() -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    "onPageStarted",
    "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
    "io/embrace/android/embracesdk/WebViewClientSwazzledHooks",
    "_preOnPageStarted",
    "(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V",
    intArrayOf(1, 2, 3)
) {
    companion object {
        /**
         * The match may be anywhere in the superclass list, not only on the direct parent.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.superClasses.contains("android.webkit.WebViewClient")
    }
}
