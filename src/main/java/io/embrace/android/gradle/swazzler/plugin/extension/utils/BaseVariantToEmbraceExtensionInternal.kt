/*
 * Ensures the extension's variants container holds an entry for this variant before a subclass
 * configures it. execute looks the entry up by name, and if the lookup throws it creates the entry
 * and initializes it with the object factory. It then calls setupVariant in either case, so
 * subclasses can rely on the entry existing.
 */
package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal

import org.gradle.api.Action
import org.gradle.api.UnknownDomainObjectException
import org.gradle.api.model.ObjectFactory

abstract class BaseVariantToEmbraceExtensionInternal(
    private val variantName: String,
    private val objectFactory: ObjectFactory,
) : Action<EmbraceExtensionInternal> {
    private val logger = Logger.newLogger(BaseVariantToEmbraceExtensionInternal::class.java)
    abstract fun setupVariant(extension: EmbraceExtensionInternal)

    final override fun execute(extension: EmbraceExtensionInternal) {
        try {
            // named throws UnknownDomainObjectException when no entry has this name, and its
            // result is discarded, so this call serves only as an existence check.
            extension.variants.named(variantName)
        } catch (e: UnknownDomainObjectException) {
            logger.debug("Variant extension for variant=$variantName does not exist. Creating it")
            extension.variants.create(variantName).let { variantExtension ->
                variantExtension.initialize(objectFactory)
            }
            logger.debug("Variant extension for variant=$variantName initialized")
        }
        logger.debug("Setting up extension.")
        setupVariant(extension)
    }
}
