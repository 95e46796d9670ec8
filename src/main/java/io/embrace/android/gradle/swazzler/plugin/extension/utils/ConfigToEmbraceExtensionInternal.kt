package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal

import org.gradle.api.Action

/**
 * This action maps the plugin [Config] to the project-wide [EmbraceExtensionInternal] settings.
 */
class ConfigToEmbraceExtensionInternal(
    private val config: Config,
) : Action<EmbraceExtensionInternal> {

    override fun execute(extension: EmbraceExtensionInternal) {
        // This is a project-wide value, so every run replaces the url for all variants.
        extension.symbolStoreHostUrl.set(config.symbolStoreHostUrl)
    }
}
