package io.embrace.android.gradle.swazzler.util

/**
 * The innermost cause of this throwable, or the throwable itself when it has no cause.
 */
fun Throwable.findRootCause(): Throwable {
    var rootCause: Throwable = this
    while (true) {
        // Returns the first throwable in the chain whose cause is null.
        rootCause = rootCause.cause ?: return rootCause
    }
}
