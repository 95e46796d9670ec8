/*
 * Forwards reporting calls to whatever reporter a Gradle Provider yields. The provider is resolved
 * on every call rather than at construction.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.provider.Provider

/**
 * BuildReporter that delegates to a Gradle Provider
 */
class ProvidedBuildReporter(
    val delegate: Provider<out BuildReporter>,
) : BuildReporter {
    /**
     * Only this path wraps the provider with the compatibility helper before get(); the other
     * callbacks resolve it directly.
     */
    override fun onException(exception: Exception) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(delegate).get().onException(exception)
    }

    override fun reportStaticData(staticData: BuildStaticData) {
        delegate.get().reportStaticData(staticData)
    }

    override fun reportDynamicData(metadataRequestId: String) {
        delegate.get().reportDynamicData(metadataRequestId)
    }
}
