/*
 * Gradle build service that watches operation completion events and matches failure descriptions
 * against the handlers chosen in its parameters. A match is stored in shared state, and a later
 * failing event can overwrite it. The handler's action is deferred until the service closes.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters
import org.gradle.tooling.events.FailureResult
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.OperationCompletionListener

/**
 * BuildService that listen to any build fairlure and performs actions based on a known issues.
 */
abstract class KnownIssuesBuildService: BuildService<KnownIssuesBuildService.Params>, OperationCompletionListener, AutoCloseable {

    interface Params: BuildServiceParameters {
        val registeredKnownIssues: ListProperty<KnownIssueType>
    }

    enum class KnownIssueType {
        MOSHI, IRONSOURCE
    }

    private val logger = Logger.newLogger(KnownIssuesBuildService::class.java)

    /**
     * Built on first access, after Gradle has supplied the parameters. The order follows the
     * registered list, so an earlier type wins when several listeners match the same message.
     */
    val knownIssuesListeners: List<KnownIssueListener> by lazy {
        initializeKnownIssuesListeners()
    }

    private var detectedKnownIssue: KnownIssueListener? = null

    override fun onFinish(event: FinishEvent?) {
        event?.let {
            if (it.isFailure()) {
                val failureResult = it.result as FailureResult

                failureResult.failures.forEach {
                    it.description?.let { failureMessage: String ->
                        knownIssuesListeners.forEach { knownIssue: KnownIssueListener ->
                            if (knownIssue.isKnownIssue(failureMessage)) {
                                logger.warn("Known issue=${knownIssue.name} has been detected")

                                knownIssue.originalStacktrace = failureMessage
                                detectedKnownIssue = knownIssue

                                // This non-local return leaves onFinish at the first matching
                                // listener. Remaining failures in the same event are not scanned.
                                return
                            }
                        }
                    }
                }
            }
        }
    }

    private fun FinishEvent.isFailure(): Boolean = this.result is FailureResult


    override fun close() {
        // Runs the stored handler only when the service shuts down. If that handler throws, as
        // both shown handlers do, the debug line below is never reached.
        detectedKnownIssue?.performAction()
        logger.debug("Build has finished and no known issue has been found.")
    }

    protected fun initializeKnownIssuesListeners(): MutableList<KnownIssueListener> {
        val knownIssues = mutableListOf<KnownIssueListener>()

        // Duplicate types in the list produce separate instances. An empty list yields no
        // listeners, so onFinish never records a match.
        parameters.registeredKnownIssues.get()?.forEach { knownIssue ->
            val knownIssueInstance: KnownIssueListener = when(knownIssue) {
                KnownIssueType.MOSHI -> MoshiIssue()
                KnownIssueType.IRONSOURCE -> IronSourceIssue()
            }

            knownIssues.add(knownIssueInstance)
        }

        return knownIssues
    }

}
