package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * This action maps the build id of a variant to the variant's [EmbraceExtensionInternal] settings.
 * The id is read from the shared provider when the setting is read, so every reader sees the one id
 * of the build.
 */
class BuildIdToEmbraceExtensionInternal(
    private val variantName: String,
    private val buildIdProvider: Provider<BuildIdProvider>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // getByName throws if the variant has no entry yet. getBuildIdFor runs only when buildId
        // is read, not when it is set here.
        extension.variants.getByName(variantName).buildId.set(
            GradleCompatibilityHelper.map(buildIdProvider, providerFactory) { provider ->
                provider.getBuildIdFor(variantName)
            },
        )
    }
}
