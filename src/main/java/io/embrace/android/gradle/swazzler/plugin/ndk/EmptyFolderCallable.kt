/*
 * Callable that returns the same empty string on every call.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import java.util.concurrent.Callable

object EmptyFolderCallable : Callable<String> {
    override fun call(): String {
        return ""
    }
}
