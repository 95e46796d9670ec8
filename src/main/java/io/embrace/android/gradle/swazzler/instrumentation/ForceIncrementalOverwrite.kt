package io.embrace.android.gradle.swazzler.instrumentation

import java.io.Serializable

/**
 * The swazzler extension's forceIncrementalOverwrite policy: whether classes that did not change
 * are swazzled again. Off by default. On the ASM path, [inReleaseBuilds] false keeps it off for
 * release variants, and [firstEnable] and [frequencyDays] ask to instrument every class again.
 */
data class ForceIncrementalOverwrite(
    private val enabled: Boolean = false,
    private val inReleaseBuilds: Boolean = true,
    private val firstEnable: Boolean = false,
    val frequencyDays: Int? = null
) : Serializable {

    /**
     * The getters are inverted: the defaults give disabled() true, disableInReleaseBuilds() false
     * and firstEnable() false.
     */
    fun disabled(): Boolean = !enabled

    fun disableInReleaseBuilds(): Boolean = !inReleaseBuilds

    fun firstEnable(): Boolean = firstEnable
}
