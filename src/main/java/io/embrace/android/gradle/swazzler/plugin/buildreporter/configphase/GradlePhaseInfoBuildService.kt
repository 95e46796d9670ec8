package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

import com.google.common.annotations.VisibleForTesting
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * This class extends the [BuildService] so we can share information across phases.
 *
 * It is registered as a shared service and receives task completion notifications.
 */
internal abstract class GradlePhaseInfoBuildService : BuildService<BuildServiceParameters.None?>, OperationCompletionListener,
    GradlePhaseInfo {

    // The phase state is kept in a delegate that tests can replace.
    private val delegate = initializeDelegate()

    /**
     * Called when a task completes; nothing is done here.
     */
    override fun onFinish(event: FinishEvent?) {}

    override fun onConfigurationPhaseRan() {
        delegate.onConfigurationPhaseRan()
    }

    /**
     * Returns false until onConfigurationPhaseRan has been called on this same service instance.
     */
    override fun didConfigurationPhaseRan(): Boolean {
        return delegate.didConfigurationPhaseRan()
    }

    /**
     * Creates the delegate that holds the phase state.
     */
    @VisibleForTesting
    protected open fun initializeDelegate(): GradlePhaseInfo {
        // Each service instance builds its own delegate, so the flag is shared only by going
        // through the one registered service.
        return DefaultGradlePhaseInfo()
    }

}
