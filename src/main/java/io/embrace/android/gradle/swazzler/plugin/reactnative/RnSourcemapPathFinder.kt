package io.embrace.android.gradle.swazzler.plugin.reactnative

import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import org.apache.commons.lang3.StringUtils
import org.gradle.api.provider.Provider
import org.gradle.api.provider.ProviderFactory
import org.gradle.api.tasks.TaskContainer

/**
 * Finds the files of a variant's React Native bundle from the project's `react` property, the map
 * the React Native Gradle script reads. Without that map ([reactProperties] null) no bundle is
 * found, so nothing is generated.
 */
internal class RnSourcemapPathFinder(private val reactProperties: Map<*, *>?) {

    /**
     * A bundleAssetName in the react map wins; otherwise every derived path ends in
     * index.android.bundle or index.android.bundle.map.
     */
    private val bundleAssetName: String =
        reactProperties?.get(KEY_BUNDLE_ASSET_NAME)?.toString() ?: DEFAULT_BUNDLE_ASSET_NAME

    /**
     * Source map written where Embrace asks React Native to put it (`--sourcemap-output` in the
     * `extraPackagerArgs` of `react`), relative to the build directory.
     */
    val embraceSourcemapFile: String = "$EMBRACE_SOURCEMAP_DIR/$bundleAssetName.map"

    /**
     * The bundle that `copy<V>BundledJs` copies into the app: the input file of that task named
     * after `bundleAssetName`. Looked up when queried, so the file must exist by then; no value
     * without a `react` map, the task or such a file.
     */
    fun getBundleFile(variantName: String, tasks: TaskContainer, providers: ProviderFactory): Provider<String> =
        providers.provider {
            // Without a react map there is no value, even when the copy task exists.
            reactProperties?.let {
                // The task name is built from the capitalised variant, e.g. "release" gives
                // "copyReleaseBundledJs"; findByName gives null when the task is absent.
                tasks.findByName("copy${StringUtils.capitalize(variantName)}BundledJs")
                    ?.inputs?.files?.firstOrNull { it.name == bundleAssetName }?.path
            }
        }

    /**
     * Source map React Native writes for the variant, relative to the build directory.
     */
    fun getReactNativeSourcemapFile(variantDirName: String): String =
        "$RN_SOURCEMAP_DIR/$variantDirName/$bundleAssetName.map"

    /**
     * The JSON file holding bundle and source map, relative to the build directory.
     */
    fun getSourceMapJson(variantData: AndroidCompactedVariantData): String =
        "$SOURCEMAP_JSON_DIR/${variantData.name}/$SOURCEMAP_JSON_FILE_NAME"

    companion object {
        const val KEY_BUNDLE_ASSET_NAME = "bundleAssetName"
        const val DEFAULT_BUNDLE_ASSET_NAME = "index.android.bundle"
        /**
         * Example: variant dir "release" with the default asset name gives
         * generated/sourcemaps/react/release/index.android.bundle.map.
         */
        const val RN_SOURCEMAP_DIR = "generated/sourcemaps/react"
        const val EMBRACE_SOURCEMAP_DIR = "generated/sourcemaps/embrace"
        const val SOURCEMAP_JSON_DIR = "outputs/embrace/sourcemap"
        const val SOURCEMAP_JSON_FILE_NAME = "sourcemap.json"
    }
}
