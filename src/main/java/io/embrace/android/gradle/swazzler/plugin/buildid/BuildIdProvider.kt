package io.embrace.android.gradle.swazzler.plugin.buildid

/**
 * Hands out one build id per variant, the same id for every caller during a build.
 */
interface BuildIdProvider {

    /**
     * The build id of [variantName], created on the first call.
     */
    fun getBuildIdFor(variantName: String): String

    /**
     * Every build id handed out so far, keyed by variant name.
     */
    fun getAllBuildIds(): Map<String, String>
}
