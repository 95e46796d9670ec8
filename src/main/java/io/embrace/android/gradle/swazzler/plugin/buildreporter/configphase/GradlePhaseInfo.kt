/*
 * Contract for recording, and later asking, whether the configuration phase has run.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

internal interface GradlePhaseInfo {

    fun onConfigurationPhaseRan()

    fun didConfigurationPhaseRan(): Boolean

}
