/*
 * Instruments click listeners. accept selects classes whose interface list contains
 * View.OnClickListener. HookClassAdapter then prepends a static call to onClick(View), passing
 * slot 0, the listener, and slot 1, the clicked view.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls ViewSwazzledHooks.OnClickListener._preOnClick(this, view) at the start of onClick in
 * classes implementing View.OnClickListener.
 */
class OnClickClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (() -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    "onClick",
    "(Landroid/view/View;)V",
    "io/embrace/android/embracesdk/ViewSwazzledHooks\$OnClickListener",
    "_preOnClick",
    "(Landroid/view/View\$OnClickListener;Landroid/view/View;)V",
    intArrayOf(0, 1)
) {
    companion object {
        /**
         * The name uses dots, the form ClassData reports. The descriptors above use slashes
         * instead.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.interfaces.contains("android.view.View\$OnClickListener")
    }
}
