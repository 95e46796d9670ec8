package io.embrace.android.gradle.swazzler.plugin.knownissues

/**
 * A known build failure: recognises it from the failure text and acts on it, e.g. by failing with
 * advice.
 */
abstract class KnownIssueListener {
    abstract val name: String

    /**
     * The failure text that matched; set before [performAction] is called.
     */
    lateinit var originalStacktrace: String

    /**
     * originalStacktrace is lateinit, so reading it before it is assigned throws.
     */
    abstract fun isKnownIssue(failure: String): Boolean

    abstract fun performAction()
}
