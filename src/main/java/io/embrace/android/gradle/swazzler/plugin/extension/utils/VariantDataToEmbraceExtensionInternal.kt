package io.embrace.android.gradle.swazzler.plugin.extension.utils

import io.embrace.android.gradle.swazzler.plugin.extension.EmbraceExtensionInternal
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData

import org.gradle.api.file.DirectoryProperty
import org.gradle.api.model.ObjectFactory

/**
 * This action maps the Android data of a variant (flavor, build type) and the folder of its
 * generated resources to the variant's [EmbraceExtensionInternal] settings.
 */
class VariantDataToEmbraceExtensionInternal(
    private val variantName: String,
    private val variantData: AndroidCompactedVariantData,
    private val buildDirectory: DirectoryProperty,
    objectFactory: ObjectFactory,
) : BaseVariantToEmbraceExtensionInternal(variantName, objectFactory) {

    override fun setupVariant(extension: EmbraceExtensionInternal) {
        extension.variants.getByName(variantName).let { variantExtension ->
            variantExtension.flavorName.set(variantData.flavorName)
            variantExtension.buildTypeName.set(variantData.buildTypeName)
            // Follows buildDirectory lazily. For example, variant "freeDebug" gives
            // <build>/generated/embrace/res/freeDebug.
            variantExtension.embraceBuildGeneratedResourcesPath.set(
                buildDirectory.dir("generated/embrace/res/$variantName"),
            )
        }
    }
}
