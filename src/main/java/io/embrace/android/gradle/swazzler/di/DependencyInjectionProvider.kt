package io.embrace.android.gradle.swazzler.di

import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import okhttp3.OkHttpClient

/**
 * Class to provide access to the dependency injection system.
 *
 * A dependency is pretty much anything that gets injected into other types. It can refer to a class
 * or an interface that's instantiated once and used. Some dependencies can be overridden by
 * parameters sent to the creation of the object.
 */
interface DependencyInjectionProvider {
    /**
     * Disposes or releases all resources used by the dependency injection provider.
     */
    fun tearDown()

    /**
     * Returns the service on the shared client, with no call timeout and logging enabled.
     */
    fun getNetworkService(): NetworkService

    fun getOkHttpClient(): OkHttpClient

    fun getConfig(): Config

    fun getGson(): Gson

    /**
     * The returned sender reports through a short-timeout, log-muted network service.
     */
    fun getBuildDataSender(): BuildDataSender
}
