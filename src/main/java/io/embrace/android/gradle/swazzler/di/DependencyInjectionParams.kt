package io.embrace.android.gradle.swazzler.di

import io.embrace.android.gradle.swazzler.config.Config
import java.io.Serializable

/**
 * A value that replaces one default dependency of [DefaultDependencyInjectionProvider]. Serializable
 * because the params travel as build service parameters.
 */
interface DependencyInjectionParams : Serializable

/**
 * Replaces the host of the default [Config].
 */
data class ConfigParams(val symbolStoreHostUrl: String) : DependencyInjectionParams

/**
 * The params that make the dependency injection provider build the same [Config] as [config].
 */
fun buildDependencyInjectionParams(config: Config): Array<DependencyInjectionParams> =
    arrayOf(ConfigParams(config.symbolStoreHostUrl))
