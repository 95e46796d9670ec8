package io.embrace.android.gradle.swazzler.plugin.buildid

import org.gradle.api.services.BuildService
import org.gradle.api.services.BuildServiceParameters

/**
 * Shared build service holding the build ids: one instance per build, so every project and task
 * sees the same id for a variant.
 */
abstract class BuildIdProviderBuildService :
    DefaultBuildIdProvider(),
    BuildService<BuildServiceParameters.None>
