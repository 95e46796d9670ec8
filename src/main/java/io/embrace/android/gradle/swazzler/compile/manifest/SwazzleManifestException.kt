/*
 * Deprecated subclass of SwazzlerException that forwards a message, and optionally a cause, to its
 * superclass constructors.
 */
package io.embrace.android.gradle.swazzler.compile.manifest

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

@Deprecated("")
class SwazzleManifestException : SwazzlerException {
    constructor(message: String?, throwable: Throwable?) : super(message, throwable)
    constructor(message: String?) : super(message)
}
