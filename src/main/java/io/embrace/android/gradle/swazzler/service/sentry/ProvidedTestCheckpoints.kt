/*
 * Because it holds a Provider instead of the recorder, building this wrapper resolves nothing. A
 * provider without a value fails only when a checkpoint method is called.
 */
package io.embrace.android.gradle.swazzler.service.sentry

import io.embrace.android.gradle.swazzler.testcheckpoints.SwazzlerTestCheckPoints
import org.gradle.api.provider.Provider

/**
 * SwazzlerTestCheckPoints that delegates to a Gradle Provider, resolved on each call.
 */
class ProvidedTestCheckpoints(
    val delegate: Provider<out SwazzlerTestCheckPoints>,
) : SwazzlerTestCheckPoints {
    override fun started() = delegate.get().started()
    override fun registered(taskName: String) = delegate.get().registered(taskName)
    override fun configured(taskName: String) = delegate.get().configured(taskName)
    override fun executed(taskName: String) = delegate.get().executed(taskName)
    /**
     * The exception is passed on as is, and the delegate decides how it is recorded.
     */
    override fun exception(exception: Exception) = delegate.get().exception(exception)
    override fun finished() = delegate.get().finished()
}
