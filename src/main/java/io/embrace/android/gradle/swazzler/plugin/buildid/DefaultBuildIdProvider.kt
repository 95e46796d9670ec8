/*
 * Gives each variant name one generated id, created on first request and kept in a concurrent map.
 * A Project extension registers or reuses a Gradle shared build service keyed by its class name.
 */
package io.embrace.android.gradle.swazzler.plugin.buildid

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.util.UuidUtils
import java.util.concurrent.ConcurrentHashMap
import org.gradle.api.Project
import org.gradle.api.provider.Provider

/**
 * Implementation of BuildIdProvider that stores one build id per variant.
 */
open class DefaultBuildIdProvider : BuildIdProvider {

    private val logger = Logger.newLogger(DefaultBuildIdProvider::class.java)

    private val _buildIdsForVariants = ConcurrentHashMap<String, String>()

    override fun getBuildIdFor(variantName: String): String {
        // computeIfAbsent runs the generator at most once per key, even under concurrent callers.
        // Repeated calls for "debug" return the same id, and the log line fires only on creation.
        return _buildIdsForVariants.computeIfAbsent(variantName) {
            logger.debug("Storing new build id for variant=$variantName")
            UuidUtils.generateEmbraceUuid()
        }
    }

    override fun getAllBuildIds(): ConcurrentHashMap<String, String> {
        // Returns the live map itself, so callers see later insertions.
        return _buildIdsForVariants
    }
}

@Suppress("UNCHECKED_CAST")
fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> {
    // registerIfAbsent reuses an existing registration with this name, so every project in the
    // build gets the same service.
    return project.gradle.sharedServices.registerIfAbsent(BuildIdProviderBuildService::class.java.name,
        BuildIdProviderBuildService::class.java,
        {}) as Provider<BuildIdProvider>
}
