/*
 * Wraps the dependency provider as a Gradle build service so that tasks can share a single
 * instance. Every getter forwards to a DefaultDependencyInjectionProvider, which is created on
 * first use from the service's Params. When Gradle closes the service, the close call is routed to
 * tearDown on that delegate.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient
import org.gradle.api.provider.ListProperty
import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Implementation of {@link DependencyInjectionProvider} that provides access to the dependency injection
 * system via the Gradle Build Service interface.
 */
abstract class DependencyInjectionProviderBuildService : DependencyInjectionProvider,
    BuildService<DependencyInjectionProviderBuildService.Params>, AutoCloseable {

    /**
     * Set when the service is registered; the list entries become the delegate's constructor
     * parameters.
     */
    interface Params : BuildServiceParameters {
        val dependencyInjectionParams: ListProperty<DependencyInjectionParams>
    }

    // dependency injection provider delegate to use in this build service
    private val delegate by lazy { initializeDelegateDependencyInjectionProvider() }

    /**
     * Reading the delegate here creates it if no getter has run yet.
     */
    override fun tearDown() = delegate.tearDown()

    override fun getOkHttpClient(): OkHttpClient = delegate.getOkHttpClient()

    override fun getNetworkService(): NetworkService = delegate.getNetworkService()

    override fun getConfig(): Config = delegate.getConfig()

    override fun getGson(): Gson = delegate.getGson()

    override fun getBuildDataSender(): BuildDataSender = delegate.getBuildDataSender()

    override fun close() {
        tearDown()
    }

    @VisibleForTesting
    protected open fun initializeDelegateDependencyInjectionProvider(): DefaultDependencyInjectionProvider {
        // If the list is absent, the delegate gets no parameters and falls back to the default
        // Config.
        return if (parameters.dependencyInjectionParams.isPresent) {
            DefaultDependencyInjectionProvider(*parameters.dependencyInjectionParams.get().toTypedArray())
        } else {
            DefaultDependencyInjectionProvider()
        }
    }
}
