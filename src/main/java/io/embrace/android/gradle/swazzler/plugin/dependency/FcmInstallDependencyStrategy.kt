/*
 * Declares the Firebase Cloud Messaging install strategy and its registrar. Registering attaches a
 * component metadata rule to the firebase-messaging module. Whenever that module is resolved,
 * Gradle builds the strategy with the given Embrace version as its constructor argument.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/**
 * Dependency injection strategy for Firebase Cloud Messaging.
 */
internal class FcmInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String,
) : BaseInstallDependencyStrategy() {

    override val embraceDependencyMetadata: EmbraceDependencyMetadata.Fcm = EmbraceDependencyMetadata.Fcm(version = embraceDependencyVersion)

    /**
     * Every version of the firebase messaging module is accepted.
     */
    override fun isDependencySupported(version: String): Boolean = true

    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(
            component: ComponentMetadataHandler,
            embraceDependencyVersion: String
        ) {
            // The params call feeds embraceDependencyVersion to the @Inject constructor, so the
            // injected fcm module gets exactly that version.
            component.withModule(
                "com.google.firebase:firebase-messaging",
                FcmInstallDependencyStrategy::class.java
            ) { it.params(embraceDependencyVersion) }
        }
    }
}
