package io.embrace.android.gradle.swazzler.testcheckpoints

/**
 * Milestones of the plugin's life in a build, recorded so that tests can check what happened.
 */
interface SwazzlerTestCheckPoints {
    /** The plugin was applied. */
    fun started()

    /** A task was registered. */
    fun registered(taskName: String)

    /** A registered task was realized and configured. */
    fun configured(taskName: String)

    /** A task ran to its end. */
    fun executed(taskName: String)

    /** The plugin or one of its tasks failed. */
    fun exception(exception: Exception)

    /** The plugin finished configuring the project. */
    fun finished()
}
