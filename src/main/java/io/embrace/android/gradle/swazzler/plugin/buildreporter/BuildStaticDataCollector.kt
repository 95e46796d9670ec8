/*
 * Gathers facts about the current build (Gradle and plugin versions, cache and parallel settings,
 * requested tasks, JVM, OS, host tool and per-variant IDs) into one BuildStaticData. collect reads
 * the Project-backed values as soon as it is called and stores them in the private
 * CollectedProjectPropertiesData. It then returns a provider that combines them later with the
 * variant configurations, build IDs and system properties. The project flag that disables
 * collection is honoured unless force is set. Variants are matched to their build IDs by variant
 * name, in both collect and collectVariantData.
 */
package io.embrace.android.gradle.swazzler.plugin.buildreporter

import io.embrace.android.gradle.swazzler.config.VariantConfiguration
import io.embrace.android.gradle.swazzler.plugin.edmVersion
import io.embrace.android.gradle.swazzler.plugin.jvmArgs
import io.embrace.android.gradle.swazzler.plugin.useAsmTransformApi
import io.embrace.android.gradle.swazzler.plugin.isBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isAgpBuildCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isCollectBuildDataDisabled
import io.embrace.android.gradle.swazzler.plugin.isConfigurationCacheEnabled
import io.embrace.android.gradle.swazzler.plugin.isEdmLocalFileDependenciesEnabled
import io.embrace.android.gradle.swazzler.plugin.isParallelExecutionEnabled
import io.embrace.android.gradle.swazzler.plugin.isUnityExternalDependencyManagerEnabled
import io.embrace.android.gradle.swazzler.plugin.buildid.BuildIdProvider
import io.embrace.android.gradle.swazzler.util.AgpVersion
import io.embrace.android.gradle.swazzler.util.SystemWrapper
import org.gradle.api.Project
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import java.util.UUID
import wellenia.BuildConfig

internal object BuildStaticDataCollector {
    /**
     * Only plain values are captured by the returned provider's lambda, not the Project itself;
     * variantConfigurations and buildIdProvider are resolved only when that provider is queried,
     * so they may still be filled in after this call.
     */
    fun collect(
        project: Project,
        providerFactory: ProviderFactory,
        systemWrapper: SystemWrapper,
        variantConfigurations: ListProperty<VariantConfiguration>,
        buildIdProvider: Provider<BuildIdProvider>,
        force: Boolean = false,
    ): Provider<BuildStaticData> = if (!force && project.isCollectBuildDataDisabled) {
        // A provider whose value is null counts in Gradle as having no value, so callers must use
        // orNull or isPresent rather than get when collection is disabled.
        providerFactory.provider { null }
    } else {
        val gradleVersion = getGradleVersion(project)
        val buildCacheEnabled = project.isBuildCacheEnabled
        val agpBuildCacheEnabled = project.isAgpBuildCacheEnabled
        val configurationCacheEnabled = project.isConfigurationCacheEnabled
        val userGradleCommand = getUserGradleCommand(project)
        val parallelExecutionEnabled = project.isParallelExecutionEnabled
        val jvmArgs = project.jvmArgs
        val useAsmTransformApi = project.useAsmTransformApi
        val unityExternalDependencyManagerEnabled = project.isUnityExternalDependencyManagerEnabled
        val edmLocalFileDependenciesEnabled = project.isEdmLocalFileDependenciesEnabled
        val edmVersion = project.edmVersion
        val collectedProjectPropertiesData = CollectedProjectPropertiesData(
            gradleVersion = gradleVersion,
            buildCacheEnabled = buildCacheEnabled,
            agpBuildCacheEnabled = agpBuildCacheEnabled,
            configurationCacheEnabled = configurationCacheEnabled,
            userGradleCommand = userGradleCommand,
            parallelExecutionEnabled = parallelExecutionEnabled,
            jvmArgs = jvmArgs,
            useAsmTransformApi = useAsmTransformApi,
            unityExternalDependencyManagerEnabled = unityExternalDependencyManagerEnabled,
            edmLocalFileDependenciesEnabled = edmLocalFileDependenciesEnabled,
            edmVersion = edmVersion,
        )

        // Data that only becomes available at execution must use a provider
        providerFactory.provider<BuildStaticData> {
            // Each evaluation of this lambda goes through buildStaticData, which asks
            // getMetadataRequestId for a new UUID, so two evaluations yield different request IDs.
            buildStaticData(
                collectedProjectPropertiesData = collectedProjectPropertiesData,
                systemWrapper = systemWrapper,
                variantConfigurations = variantConfigurations.get(),
                buildIdsForVariants = buildIdProvider.get().getAllBuildIds(),
            )
        }
    }

    /**
     * Uses the same name-based mapping as collect, for callers that already hold resolved
     * configurations and build IDs.
     */
    fun collectVariantData(
        configuredVariantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): List<VariantStaticData> = buildVariantStaticMetadata(
        configuredVariantConfigurations,
        buildIdsForVariants,
    )

    private fun getGradleVersion(project: Project): String {
        return project.gradle.gradleVersion
    }

    /**
     * Snapshot of the values read from the Project in collect, passed into the deferred provider
     * in their place.
     */
    private data class CollectedProjectPropertiesData(
        val gradleVersion: String,
        val buildCacheEnabled: Boolean,
        val agpBuildCacheEnabled: Boolean,
        val configurationCacheEnabled: Boolean,
        val userGradleCommand: String,
        val parallelExecutionEnabled: Boolean,
        val jvmArgs: String,
        val useAsmTransformApi: Boolean,
        val unityExternalDependencyManagerEnabled: Boolean,
        val edmLocalFileDependenciesEnabled: Boolean,
        val edmVersion: String,
    )

    /**
     * Returns a new random UUID string on every call; nothing is cached.
     */
    fun getMetadataRequestId(): String = UUID.randomUUID().toString()

    /**
     * Mixes the snapshot with values read at evaluation time: system properties, environment, the
     * AGP version and the plugin's BuildConfig version.
     */
    private fun buildStaticData(
        collectedProjectPropertiesData: CollectedProjectPropertiesData,
        systemWrapper: SystemWrapper,
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ): BuildStaticData = BuildStaticData(
        metadataRequestId = getMetadataRequestId(),
        variants = buildVariantStaticMetadata(variantConfigurations, buildIdsForVariants),
        embracePluginVersion = BuildConfig.VERSION,
        gradleVersion = collectedProjectPropertiesData.gradleVersion,
        agpVersion = getAgpVersion(),
        buildCacheEnabled = collectedProjectPropertiesData.buildCacheEnabled,
        agpBuildCacheEnabled = collectedProjectPropertiesData.agpBuildCacheEnabled,
        configurationCacheEnabled = collectedProjectPropertiesData.configurationCacheEnabled,
        userGradleCommand = collectedProjectPropertiesData.userGradleCommand,
        isGradleParallelExecutionEnabled = collectedProjectPropertiesData.parallelExecutionEnabled,
        jvmArgs = collectedProjectPropertiesData.jvmArgs,
        operatingSystem = getOperatingSystem(systemWrapper),
        jreVersion = getJreVersion(systemWrapper),
        jdkVersion = getJdkVersion(systemWrapper),
        buildEnvironment = getBuildEnvironment(systemWrapper),
        isConventionEnabled = true,
        useAsmTransformApi = collectedProjectPropertiesData.useAsmTransformApi,
        unityExternalDependencyManagerEnabled = collectedProjectPropertiesData.unityExternalDependencyManagerEnabled,
        edmLocalFileDependenciesEnabled = collectedProjectPropertiesData.edmLocalFileDependenciesEnabled,
        edmVersion = collectedProjectPropertiesData.edmVersion,
    )

    /**
     * Output keeps input order, one entry per configuration; a name missing from the map gives a
     * null buildId. For example, configurations debug and release with the map {debug=abc} give
     * buildIds abc and null.
     */
    private fun buildVariantStaticMetadata(
        variantConfigurations: List<VariantConfiguration>,
        buildIdsForVariants: Map<String, String>,
    ) =
        variantConfigurations.map { variantConfiguration: VariantConfiguration ->
            VariantStaticData(
                name = variantConfiguration.variantName,
                appId = variantConfiguration.appId,
                buildId = buildIdsForVariants[variantConfiguration.variantName],
                variantVersion = variantConfiguration.variantVersion,
            )
        }

    private fun getAgpVersion(): String = AgpVersion.CURRENT.version.toString()

    /**
     * Joins the task names given on the command line with single spaces, so clean and
     * assembleDebug become "clean assembleDebug"; with no tasks requested the result is an empty
     * string.
     */
    private fun getUserGradleCommand(project: Project): String {
        val startParameter = project.gradle.startParameter
        val taskRequests = startParameter.taskNames
        return taskRequests.joinToString(" ")
    }

    /**
     * A missing property becomes an empty string but its separating spaces stay, so "Linux 6.1
     * amd64" is a typical value and all three missing gives two spaces.
     */
    private fun getOperatingSystem(systemWrapper: SystemWrapper): String {
        val osName = systemWrapper.getProperty("os.name") ?: ""
        val osVersion = systemWrapper.getProperty("os.version") ?: ""
        val osArchitecture = systemWrapper.getProperty("os.arch") ?: ""
        return "$osName $osVersion $osArchitecture"
    }

    /**
     * Reports java.runtime.version under the JRE field, while the JDK field below reports
     * java.version; absent properties become empty strings.
     */
    private fun getJreVersion(systemWrapper: SystemWrapper): String =
        systemWrapper.getProperty("java.runtime.version") ?: ""

    private fun getJdkVersion(systemWrapper: SystemWrapper): String =
        systemWrapper.getProperty("java.version") ?: ""

    /**
     * Order decides ties: an IDE build is reported as the IDE even if LOGIN_SHELL is also set, and
     * the console check wins over the Unity check.
     */
    private fun getBuildEnvironment(systemWrapper: SystemWrapper): String = when {
        isEnvironmentIdea(systemWrapper) -> {
            getIdeaPlatform(systemWrapper)
        }

        isEnvironmentConsole(systemWrapper) -> "Console"

        isEnvironmentUnity(systemWrapper) -> "Unity"

        else -> {
            "Unknown"
        }
    }

    /**
     * A blank idea.active value counts the same as an absent one.
     */
    private fun isEnvironmentIdea(systemWrapper: SystemWrapper) = !systemWrapper.getProperty("idea.active").isNullOrBlank()

    /**
     * Falls back to "Idea" only when idea.paths.selector is absent; an empty value is returned as
     * is.
     */
    private fun getIdeaPlatform(systemWrapper: SystemWrapper) = systemWrapper.getProperty("idea.paths.selector") ?: "Idea"

    /**
     * Any non-blank LOGIN_SHELL environment value counts as a console build.
     */
    private fun isEnvironmentConsole(systemWrapper: SystemWrapper) = !systemWrapper.getenv("LOGIN_SHELL").isNullOrBlank()

    /**
     * True when either the working directory ends with the given launcher path suffix or the
     * bundle identifier variable equals the given string exactly; either variable being absent
     * only makes its own test false.
     */
    private fun isEnvironmentUnity(systemWrapper: SystemWrapper): Boolean {
        val userDir = systemWrapper.getProperty("user.dir")
        val bundleId = systemWrapper.getenv("__CFBundleIdentifier")
        return (userDir?.endsWith("Temp/gradleOut/launcher") == true) ||
            bundleId?.let { it == "com.unity3d.unityhub" } == true
    }
}
