@file:JvmName("DefaultBuildIdProviderKt")

package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.api.Project
import org.gradle.api.provider.Provider

@Suppress("UNCHECKED_CAST")
fun Project.buildBuildIdProvider(): Provider<BuildIdProvider> {
    // Registered under the service class name, so every project in the build shares one provider
    // instance. The cast holds only if the service implements BuildIdProvider.
    return project.gradle.sharedServices.registerIfAbsent(BuildIdProviderBuildService::class.java.name,
        BuildIdProviderBuildService::class.java,
        {}) as Provider<BuildIdProvider>
}
