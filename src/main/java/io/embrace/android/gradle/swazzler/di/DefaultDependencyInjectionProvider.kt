/*
 * Builds each shared network, JSON and configuration object once, on first use, from the
 * parameters given to the constructor. The parameters are stored by their class name, and a
 * ConfigParams entry replaces the default symbol store host. Two HTTP clients come from one base:
 * the base client has a 120-second write timeout and backs the general network service. A derived
 * client adds a 3-second call timeout and backs a log-muted network service, which is used only by
 * the build data sender.
 */
package io.embrace.android.gradle.swazzler.di

import com.google.common.annotations.VisibleForTesting
import com.google.gson.Gson
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.getBaseUrl
import io.embrace.android.gradle.swazzler.network.NetworkService
import io.embrace.android.gradle.swazzler.network.OkHttpNetworkService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildDataSender
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/**
 * 2 × 60 = 120 seconds.
 */
private const val NETWORK_WRITE_TIMEOUT_SECONDS = 2L * 60L //120

/**
 * In milliseconds, used as the whole-call timeout of the quick client.
 */
private const val SHORT_NETWORK_CALL_TIMEOUT = 3000L

open class DefaultDependencyInjectionProvider(vararg params: DependencyInjectionParams) :
    DependencyInjectionProvider {
    /**
     * Filled during construction, so it exists before any lazy value below reads it.
     */
    private val _paramsMap: Map<String, DependencyInjectionParams> = initializeParameters(*params)

    private val logger: Logger<DefaultDependencyInjectionProvider> =
        Logger.newLogger(DefaultDependencyInjectionProvider::class.java)
    /**
     * The lazy values below are each created once, on first access, so their order of declaration
     * does not matter.
     */
    private val _okhttpClient by lazy { initializeOkHttpClient() }
    private val _okHttpClientQuickResponsive by lazy { initializeOkHttpClientQuickResponsive() }

    private val _buildDataSender by lazy { initializeBuildDataSender() }
    private val _networkServiceLogMuted by lazy {
        // This uses the short-timeout client and mutes logging, and it reads the same Config as
        // the main service.
        initializeNetworkService(_okHttpClientQuickResponsive, _config, true)
    }
    private val _networkService by lazy { initializeNetworkService(_okhttpClient, _config) }
    private val _gson by lazy { initializeGson() }
    private val _config by lazy { initializeConfig() }

    override fun getOkHttpClient(): OkHttpClient = _okhttpClient

    override fun getNetworkService(): NetworkService = _networkService

    override fun getConfig(): Config = _config

    override fun getGson(): Gson = _gson

    override fun getBuildDataSender(): BuildDataSender = _buildDataSender

    @VisibleForTesting
    protected open fun initializeOkHttpClient(): OkHttpClient {
        return OkHttpClient().newBuilder()
            .writeTimeout(NETWORK_WRITE_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
    }

    private fun initializeGson(): Gson {
        return Gson()
    }

    @VisibleForTesting
    protected fun initializeConfig(): Config {
        logger.debug("Initializing Config")

        // When no ConfigParams was passed in, the default Config is used.
        val configParam = _paramsMap[ConfigParams::class.toString()] ?: return Config()
        logger.debug("Replacing host with:$configParam")
        // The cast holds because the key is the class string of ConfigParams.
        return Config((configParam as ConfigParams).symbolStoreHostUrl)
    }

    @VisibleForTesting
    protected fun initializeParameters(vararg params: DependencyInjectionParams): Map<String, DependencyInjectionParams> {
        val temporaryMap = mutableMapOf<String, DependencyInjectionParams>()
        for (param in params) {
            // Keys are the class string, so a later parameter of the same class replaces an
            // earlier one.
            temporaryMap[param::class.toString()] = param
        }
        return temporaryMap
    }

    @VisibleForTesting
    protected fun initializeBuildDataSender(): BuildDataSender {
        // Gets the log-muted, short-timeout network service.
        return BuildDataSender(_networkServiceLogMuted, _gson)
    }

    @VisibleForTesting
    protected fun initializeNetworkService(
        okHttpClient: OkHttpClient,
        configuration: Config,
        muteLogs: Boolean = false
    ): OkHttpNetworkService {
        // The base URL is derived from the host in the Config.
        return OkHttpNetworkService(
            okHttpClient,
            getBaseUrl(configuration.symbolStoreHostUrl),
            muteLogs
        )
    }

    @VisibleForTesting
    protected fun initializeOkHttpClientQuickResponsive(): OkHttpClient {
        // The client is derived from the base client, so it keeps the 120-second write timeout
        // and, through OkHttp's newBuilder, shares that client's connection pool and dispatcher.
        // It adds a 3000 ms limit on each whole call.
        return _okhttpClient.newBuilder().callTimeout(Duration.ofMillis(SHORT_NETWORK_CALL_TIMEOUT))
            .build()
    }

    override fun tearDown() {
        // no-op
    }
}
