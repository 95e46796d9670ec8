/*
 * Prefixes a variant path with the native mapping output location, so "free/debug" becomes
 * "outputs/embrace/native/mapping/free/debug".
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import org.gradle.api.Transformer

object NdkMappingPathTransformer : Transformer<String, String> {
    override fun transform(variantPath: String): String {
        return "outputs/embrace/native/mapping/$variantPath"
    }
}
