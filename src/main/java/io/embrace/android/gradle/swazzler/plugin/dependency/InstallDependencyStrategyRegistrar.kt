package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler

/**
 * Registers a dependency install strategy as a component metadata rule.
 */
interface InstallDependencyStrategyRegistrar {

    /**
     * Registers the strategy's rule on [component]; injected modules get [embraceDependencyVersion].
     */
    fun register(component: ComponentMetadataHandler, embraceDependencyVersion: String)
}
