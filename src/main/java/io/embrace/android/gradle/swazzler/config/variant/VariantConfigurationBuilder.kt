/*
 * Builds a variant's configuration by delegating to the subclass's buildProvider, then stops the
 * build with SwazzlerException when the returned provider has no value, logging before and after.
 */
package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.api.provider.Provider

abstract class VariantConfigurationBuilder {
    private val logger: Logger<VariantConfigurationBuilder> =
        Logger.newLogger(VariantConfigurationBuilder::class.java)

    fun buildVariantConfiguration(
        variant: ApplicationVariant
    ): Provider<VariantConfiguration> {
        logger.debug("About to build VariantConfiguration")
        val variantConfiguration: Provider<VariantConfiguration> = buildProvider(variant)

        // isPresent resolves the provider now, so a missing value fails here rather than later
        // where it is read; a present provider is returned unchanged.
        if (!variantConfiguration.isPresent) {
            val msg = "Unable to build VariantConfiguration for variant=" + variant.name
            logger.error(msg)
            throw SwazzlerException(msg)
        }

        logger.debug("VariantConfiguration successfully built for variant=" + variant.name)
        return variantConfiguration
    }

    protected abstract fun buildProvider(
        variant: ApplicationVariant
    ): Provider<VariantConfiguration>
}
