/*
 * Reads build settings for the plugin from Gradle properties and the Gradle start parameter, and
 * exposes each one as an extension property on Project. Every value that comes from a property
 * goes through getProperty. That function uses a gradleProperty provider when
 * GradleCompatibilityHelper reports one is available, and otherwise wraps a lookup in the
 * project's properties map. The getters read the provider with orNull and convert the text; most
 * boolean flags are on only for the exact text "true", while a few default to on. Build cache,
 * configuration cache and parallel execution come from the start parameter instead, and
 * configuration cache is read differently depending on the Gradle version.
 */
package io.embrace.android.gradle.swazzler.plugin

import com.android.build.api.instrumentation.InstrumentationScope

import io.embrace.android.gradle.swazzler.util.GradleCompatibilityHelper
import io.embrace.android.gradle.swazzler.util.GradleVersion

import java.lang.reflect.Method
import java.util.Locale

import org.gradle.api.Project
import org.gradle.api.internal.StartParameterInternal
import org.gradle.api.provider.Provider

const val EMBRACE_LOG_LEVEL = "embrace.logLevel"
const val EMBRACE_USE_ASM_TRANSFORM_API = "embrace.useAsmTransformApi"
const val EMBRACE_INSTRUMENTATION_SCOPE = "embrace.instrumentationScope"
const val EMBRACE_DISABLE_COLLECT_BUILD_DATA = "embrace.disableCollectBuildData"
const val ANDROID_BUILD_CACHE = "android.enableBuildCache"
const val GRADLE_CONFIGURATION_CACHE = "org.gradle.unsafe.configuration-cache"
const val GRADLE_JVM_ARGS = "org.gradle.jvmargs"
const val EMBRACE_TEST_CHECKPOINTS = "embrace.testingCheckpoints"
const val EMBRACE_BASE_URL = "embrace.baseUrl"

// Unity properties
const val EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER = "embrace.externalDependencyManager"
const val EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES = "embrace.edmLocalFileDependencies"
const val EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES = "embrace.uploadIl2CppMappingFiles"
const val EMBRACE_UNITY_EDM_VERSION = "embrace.edmVersion"

val Project.logLevel: String?
    get() = getProperty(EMBRACE_LOG_LEVEL).orNull

val Project.useAsmTransformApi: Boolean
    get() {
        val property = getProperty(EMBRACE_USE_ASM_TRANSFORM_API).orNull
        // Defaults to true: an absent or blank value turns it on, and only a case-insensitive
        // "false" (e.g. "FALSE") turns it off. Any other text, such as "no", still returns true.
        return property.isNullOrBlank() || !property.equals("false", ignoreCase = true)
    }

val Project.instrumentationScope: InstrumentationScope?
    get() {
        val property = getProperty(EMBRACE_INSTRUMENTATION_SCOPE).orNull
        // An absent or blank value yields null rather than a scope.
        if (property.isNullOrBlank()) {
            return null
        }
        return try {
            // Matches enum names after uppercasing with the default locale, so "project" becomes
            // PROJECT. Unknown text raises IllegalArgumentException, which is rethrown with the
            // list of allowed names.
            InstrumentationScope.valueOf(property.uppercase(Locale.getDefault()))
        } catch (iae: IllegalArgumentException) {
            throw RuntimeException(
                "Please check that $EMBRACE_INSTRUMENTATION_SCOPE property in " +
                    "gradle.properties file is one of the allowed values from " +
                    "${InstrumentationScope.values().joinToString()}",
                iae
            )
        }
    }

val Project.isTestCheckpointsEnabled: Boolean
    get() {
        // Exact, case-sensitive match: "True", "yes" and an absent property all count as off.
        return getProperty(EMBRACE_TEST_CHECKPOINTS).orNull == "true"
    }

val Project.isCollectBuildDataDisabled: Boolean
    get() {
        return getProperty(EMBRACE_DISABLE_COLLECT_BUILD_DATA).orNull == "true"
    }

val Project.isBuildCacheEnabled: Boolean
    get() {
        return gradle.startParameter.isBuildCacheEnabled
    }

val Project.isAgpBuildCacheEnabled: Boolean
    get() = getProperty(ANDROID_BUILD_CACHE).orNull != "false"

@Suppress("TooGenericExceptionCaught", "SwallowedException")
val Project.isConfigurationCacheEnabled: Boolean
    get() {
        return try {
            // From Gradle 7.6 the flag is read by reflection, calling
            // isConfigurationCacheRequested on the runtime class of the start parameter. Older
            // versions cast to StartParameterInternal and read its configurationCache provider.
            if (GradleVersion.isAtLeast(GradleVersion.GRADLE_7_6)) {
                val isConfigurationCacheRequestedMethod: Method = gradle.startParameter.javaClass.getMethod("isConfigurationCacheRequested")
                return isConfigurationCacheRequestedMethod.invoke(gradle.startParameter) as Boolean
            }
            (gradle.startParameter as StartParameterInternal).configurationCache.get()
        } catch (any: Throwable) {
            // Any failure in either path, such as a missing method or a failed cast, reports the
            // cache as off.
            false
        }
    }

val Project.isParallelExecutionEnabled: Boolean
    get() {
        return gradle.startParameter.isParallelProjectExecutionEnabled
    }

val Project.jvmArgs: String
    get() {
        // A missing jvmargs property gives an empty string, not null.
        return getProperty(GRADLE_JVM_ARGS).orNull ?: ""
    }

val Project.baseUrl: String?
    get() {
        return getProperty(EMBRACE_BASE_URL).orNull
    }

val Project.isUnityExternalDependencyManagerEnabled: Boolean
    get() {
        return getProperty(EMBRACE_UNITY_EXTERNAL_DEPENDENCY_MANAGER).orNull == "true"
    }

val Project.isEdmLocalFileDependenciesEnabled: Boolean
    get() {
        return getProperty(EMBRACE_UNITY_EDM_LOCAL_FILE_DEPENDENCIES).orNull == "true"
    }

val Project.isIl2CppMappingFilesUploadEnabled: Boolean
    get() {
        return getProperty(EMBRACE_UPLOAD_IL2CPP_MAPPING_FILES).orNull == "true"
    }

val Project.edmVersion: String
    get() {
        return getProperty(EMBRACE_UNITY_EDM_VERSION).orNull ?: ""
    }

/**
 * Obtains a Gradle property as a [Provider].
 *
 *
 * To enable Gradle configuration cache, this will automatically attempt to map
 * the Gradle lazy "Provider" to a provider that is safe for configuration cache.
 */
fun Project.getProperty(propertyName: String): Provider<String> {
    // The branch is decided from the helper on each call. The fallback wraps the properties-map
    // lookup in a provider, so both paths return the same Provider type.
    return if (GradleCompatibilityHelper.isGradlePropertyAvailable) {
        GradleCompatibilityHelper.forUseAtConfigurationTime(
            providers.gradleProperty(propertyName)
        )
    } else {

        // The cast assumes the stored value is either a String or null.
        @Suppress("UNCHECKED_CAST")
        providers.provider { this.properties.get(propertyName) as String? }
    }
}
