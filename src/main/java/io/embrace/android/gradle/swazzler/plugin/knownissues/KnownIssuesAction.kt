package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.findRootCause
import org.gradle.BuildResult
import org.gradle.api.Action

/**
 * Scan a [BuildResult] for [KnownIssueListener] union verifying if any of them matches.
 */
class KnownIssuesAction(
    vararg issuesListeners: KnownIssueListener
) : Action<BuildResult> {
    private val logger = Logger.newLogger(KnownIssuesAction::class.java)

    /**
     * Stored as a set, so adding the same listener instance twice registers it only once.
     */
    private val knownIssuesListeners = issuesListeners.toMutableSet()


    override fun execute(buildResult: BuildResult) {
        // A successful build has no failure, so nothing is scanned.
        buildResult.failure?.let { currentFailure ->
            val rootCause = currentFailure.findRootCause()

            knownIssuesListeners.forEach { knownIssue: KnownIssueListener ->
                rootCause.message?.let {
                    if (knownIssue.isKnownIssue(it)) {
                        logger.warn("Known issue=${knownIssue.name} has been detected")

                        // Must be set before performAction, which may include it in the thrown
                        // exception.
                        knownIssue.originalStacktrace = it
                        knownIssue.performAction()
                    }
                }
            }
        }
    }

    /**
     * Add new/custom [KnownIssueListener]. This could be handy to catch an issue with a different
     * gradle plugin.
     */
    fun addKnownIssueListener(knownIssueListener: KnownIssueListener) {
        knownIssuesListeners.add(knownIssueListener)
    }
}
