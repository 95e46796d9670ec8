package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.service.sentry.SentryVariantData
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper

import org.gradle.api.model.ObjectFactory
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory

/**
 * This action maps the values of a variant's embrace-config.json to the variant's
 * [EmbraceExtensionInternal] settings. The api token is shared by all variants, so it is set on the
 * extension itself.
 */
class VariantConfigurationToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantConfigurationProvider: Provider<VariantConfiguration>,
    objectFactory: ObjectFactory,
    private val providerFactory: ProviderFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        // Throws UnknownDomainObjectException if the variant was never added to the container.
        val variantExtension = extension.variants.getByName(variantName)
        // A key missing from the file leaves the mapped setting without a value.
        variantExtension.appId.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.appId },
        )
        variantExtension.sdkConfig.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.sdkConfig },
        )
        // orEmpty turns a missing app id or api token into empty strings here, so this value is
        // present even when appId is absent.
        variantExtension.sentryVariantData.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) {
                SentryVariantData(variantName, it.appId.orEmpty(), it.apiToken.orEmpty())
            },
        )
        // Each variant's mapping replaces this shared value, so the last variant mapped is the one
        // read.
        extension.apiToken.set(
            GradleCompatibilityHelper.map(variantConfigurationProvider, providerFactory) { it.apiToken },
        )
    }
}
