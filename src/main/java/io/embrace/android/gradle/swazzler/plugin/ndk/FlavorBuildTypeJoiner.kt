/*
 * Joins an optional flavor name and a build type into one variant path.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import java.util.function.BiFunction

object FlavorBuildTypeJoiner : BiFunction<String?, String, String> {
    override fun apply(flavorName: String?, buildTypeName: String): String {
        // A null or empty flavor yields only the build type, so (null, "debug") gives "debug" and
        // ("free", "debug") gives "free/debug".
        if (flavorName.isNullOrEmpty()) {
            return buildTypeName
        }
        return "$flavorName/$buildTypeName"
    }
}
