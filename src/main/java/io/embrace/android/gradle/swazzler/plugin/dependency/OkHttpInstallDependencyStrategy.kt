package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.artifacts.dsl.ComponentMetadataHandler
import javax.inject.Inject

/**
 * Dependency injection strategy for OkHttp.
 */
internal class OkHttpInstallDependencyStrategy @Inject constructor(
    embraceDependencyVersion: String,
) : BaseInstallDependencyStrategy() {

    /**
     * The version given to register arrives here through the rule's params, so every injected
     * okhttp3 module has that version.
     */
    override val embraceDependencyMetadata: EmbraceDependencyMetadata.OkHttp = EmbraceDependencyMetadata.OkHttp(version = embraceDependencyVersion)

    /**
     * Every version of the okhttp3 module is accepted: all of them have the okhttp3 classes the hooks target.
     */
    override fun isDependencySupported(version: String): Boolean = true

    companion object Registrar : InstallDependencyStrategyRegistrar {
        override fun register(
            component: ComponentMetadataHandler,
            embraceDependencyVersion: String
        ) {
            // The rule applies to every resolved version of com.squareup.okhttp3:okhttp; Gradle
            // builds the strategy through its injected constructor.
            component.withModule(
                "com.squareup.okhttp3:okhttp",
                OkHttpInstallDependencyStrategy::class.java
            ) { it.params(embraceDependencyVersion) }
        }
    }
}
