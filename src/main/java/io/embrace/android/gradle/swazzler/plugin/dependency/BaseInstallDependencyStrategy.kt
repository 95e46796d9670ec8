/*
 * Gradle component metadata rule that applies a VariantsAction to all of a module's variants when
 * the subclass accepts that module's version. For rejected versions it only logs a warning naming
 * the Embrace dependency and the module coordinates. Subclasses supply the Embrace dependency
 * metadata and the version check.
 */
package io.embrace.android.gradle.swazzler.plugin.dependency

import io.embrace.android.gradle.swazzler.Logger
import org.gradle.api.artifacts.CacheableRule
import org.gradle.api.artifacts.ComponentMetadataContext
import org.gradle.api.artifacts.ComponentMetadataRule

@CacheableRule
internal abstract class BaseInstallDependencyStrategy : ComponentMetadataRule {

    internal abstract val embraceDependencyMetadata: EmbraceDependencyMetadata

    abstract fun isDependencySupported(version: String): Boolean

    override fun execute(metadataContext: ComponentMetadataContext) {
        val details = metadataContext.details
        // This is the version of the component being resolved, not of the Embrace SDK.
        val version = details.id.version

        if (isDependencySupported(version)) {
            metadataContext.details.allVariants(
                VariantsAction(
                    this,
                    metadataContext
                )
            )
        } else {
            logger.warn(
                "Will not add embrace dependency ${embraceDependencyMetadata.gradleShortNomenclature()} " +
                    "because we do not support ${details.id.group}:${details.id.name}:${details.id.version}"
            )
        }
    }

    internal val logger: Logger<BaseInstallDependencyStrategy> =
        Logger.newLogger(BaseInstallDependencyStrategy::class.java)
}
