/*
 * Holds a one-way, in-memory flag: after onConfigurationPhaseRan is called,
 * didConfigurationPhaseRan returns true for as long as this instance lives.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter.configphase

internal class DefaultGradlePhaseInfo : GradlePhaseInfo {

    private var configurationPhaseRan: Boolean = false

    override fun onConfigurationPhaseRan() {
        configurationPhaseRan = true
    }

    override fun didConfigurationPhaseRan(): Boolean {
        return configurationPhaseRan
    }

}
