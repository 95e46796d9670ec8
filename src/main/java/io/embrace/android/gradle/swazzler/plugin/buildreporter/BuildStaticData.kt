package io.embrace.android.gradle.swazzler.plugin.buildreporter

import java.io.Serializable

/**
 * Build data that does not change while the build runs. It is sent as JSON, so the property names
 * are the JSON keys.
 */
data class BuildStaticData(
    val metadataRequestId: String,
    val variants: List<VariantStaticData>,
    val embracePluginVersion: String,
    val gradleVersion: String,
    val agpVersion: String,
    val buildCacheEnabled: Boolean,
    val agpBuildCacheEnabled: Boolean,
    val configurationCacheEnabled: Boolean,
    val userGradleCommand: String,
    val isGradleParallelExecutionEnabled: Boolean,
    val jvmArgs: String,
    val operatingSystem: String,
    val jreVersion: String,
    val jdkVersion: String,
    val buildEnvironment: String,
    val isConventionEnabled: Boolean,
    val useAsmTransformApi: Boolean,
    val unityExternalDependencyManagerEnabled: Boolean,
    val edmLocalFileDependenciesEnabled: Boolean,
    val edmVersion: String,
    val didGradleConfigurationPhaseRan: Boolean? = null,
) : Serializable
