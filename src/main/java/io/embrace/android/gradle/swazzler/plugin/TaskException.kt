/*
 * Exception type for tasks, carrying a message and an optional cause.
 */
package io.embrace.android.gradle.swazzler.plugin

internal class TaskException : SwazzlerException {

    constructor(message: String?) : super(message)

    constructor(message: String?, cause: Throwable?) : super(message, cause)
}
