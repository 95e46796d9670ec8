package io.embrace.android.gradle.swazzler.plugin.buildreporter

import java.io.Serializable

/**
 * The per-variant part of [BuildStaticData].
 */
data class VariantStaticData(
    val name: String?,
    val appId: String?,
    val buildId: String?,
    val variantVersion: String?,
) : Serializable
