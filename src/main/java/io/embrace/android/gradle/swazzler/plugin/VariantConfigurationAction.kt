/*
 * Configures one Android application variant: it asks for the variant's build id, builds its
 * configuration and applies it to the plugin's extension, then appends it to the owner's shared
 * list and registers the variant's tasks. Any exception is passed to the plugin's handler rather
 * than thrown, so the remaining steps for that variant are skipped.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.gradle.AppExtension
import com.android.build.gradle.api.ApplicationVariant
import io.embrace.android.gradle.swazzler.config.Config
import io.embrace.android.gradle.swazzler.config.variant.VariantConfigurationBuilderForValueSource
import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import org.gradle.api.Action

internal class VariantConfigurationAction(
    private val owner: SwazzlerPluginApplyAction,
    private val variantConfigurationBuilder: VariantConfigurationBuilderForValueSource,
    private val config: Config,
    private val androidExtension: AppExtension,
    private val tasksRegistrationAction: TaskRegistrationAction
) : Action<ApplicationVariant> {

    override fun execute(variant: ApplicationVariant) {
        try {
            owner.plugin.logger.info("Configuring variant=${variant.name}")
            owner.plugin.logger.debug("Adding buildId for variant=${variant.name}")
            // The returned id is not used here; the same buildIdProvider is passed on below.
            owner.buildIdProvider.get().getBuildIdFor(variant.name)

            val variantConfiguration = variantConfigurationBuilder.buildVariantConfiguration(variant)
            owner.plugin.configureEmbraceExtensionInternalForVariant(
                variant,
                variantConfiguration,
                owner.buildIdProvider,
                config,
                androidExtension,
                owner.project,
                owner.swazzlerExtension
            )
            // Each variant's execution appends one entry, so the owner's list gathers
            // configurations across all configured variants.
            GradleCompatibilityHelper.add(
                owner.variantConfigurationsListProperty,
                variantConfiguration
            )
            owner.plugin.logger.debug("About to execute TaskRegistrationAction for variant=${variant.name}")
            // Task registration runs only after the configuration has been applied and recorded.
            tasksRegistrationAction.execute(variant)
            owner.plugin.logger.debug("Successfully executed TaskRegistrationAction for variant=${variant.name}")
            owner.plugin.logger.info("Successfully configured variant=${variant.name}")
        } catch (exc: Exception) {
            // A failure at any earlier step skips the steps after it.
            owner.plugin.handlePluginException(exc)
        }
    }
}
