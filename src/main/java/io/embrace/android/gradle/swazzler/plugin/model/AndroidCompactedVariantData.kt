package io.embrace.android.gradle.swazzler.plugin.model

import com.android.build.gradle.api.ApplicationVariant
import java.io.Serializable

/**
 * The few values of an AGP variant that tasks and extensions need. Serializable, unlike the
 * variant, so it can be held by task properties and build services.
 */
data class AndroidCompactedVariantData(
    val name: String,
    val flavorName: String,
    val buildTypeName: String,
) : Serializable {

    companion object {
        /**
         * Fixed, so serialized copies stay readable as long as the fields are unchanged.
         */
        private const val serialVersionUID = 1L

        /**
         * JvmStatic lets Java and Groovy callers use from without going through Companion.
         */
        @JvmStatic
        fun from(variant: ApplicationVariant) = AndroidCompactedVariantData(
            name = variant.name,
            flavorName = variant.flavorName,
            buildTypeName = variant.buildType.name,
        )
    }
}
