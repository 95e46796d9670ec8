/*
 * Runs for each variant of a module matched by a strategy's rule and adds the strategy's Embrace
 * module, in group:artefact:version form, to that variant's dependencies.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import org.gradle.api.Action
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.VariantMetadata

/**
 * Adds the strategy's Embrace module as a dependency of a variant of the matched module.
 */
internal class VariantsAction(
    private val strategy: BaseInstallDependencyStrategy,
    private val metadataContext: ComponentMetadataContext
) : Action<VariantMetadata> {

    override fun execute(variantMetadata: VariantMetadata) {
        val embraceDependency = strategy.embraceDependencyMetadata.gradleShortNomenclature()
        variantMetadata.withDependencies {
            it.add(embraceDependency)
        }
        // Uses the strategy's logger and names the matched module from the rule's context.
        strategy.logger.debug(
            "Added $embraceDependency to a variant of ${metadataContext.details.id}"
        )
    }
}
