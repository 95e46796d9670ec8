/*
 * Metadata rule for androidx.compose.ui:ui that accepts every version of that module and carries
 * the Embrace Compose dependency metadata at the core SDK version. The registrar attaches the rule
 * to that one module and passes the version to the rule's constructor through params.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/**
 * Dependency injection strategy for JetPack Compose.
 */
internal class JetpackComposeDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String,
) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.JetpackCompose = EmbraceDependencyMetadata.JetpackCompose(version = embraceDependencyVersion)

    override fun isDependencySupported(version: String): Boolean = true

    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(
            component: ComponentMetadataHandler,
            embraceDependencyVersion: String
        ) {
            component.withModule(
                "androidx.compose.ui:ui",
                JetpackComposeDependencyStrategy::class.java
            ) { it.params(embraceDependencyVersion) }
        }
    }
}
