/*
 * Instruments long-click listeners. accept selects classes whose interface list contains
 * View.OnLongClickListener. HookClassAdapter then prepends a static call to onLongClick(View),
 * passing the listener and the view from slots 0 and 1.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls ViewSwazzledHooks.OnLongClickListener._preOnLongClick(this, view) at the start of
 * onLongClick in classes implementing View.OnLongClickListener.
 */
class OnLongClickClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (() -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    "onLongClick",
    "(Landroid/view/View;)Z",
    "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnLongClickListener",
    "_preOnLongClick",
    "(Landroid/view/View\$OnLongClickListener;Landroid/view/View;)V",
    intArrayOf(0, 1)
) {
    companion object {
        /**
         * The hook returns void, so the boolean that onLongClick returns is left to the original
         * code.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnLongClickListener")
    }
}
