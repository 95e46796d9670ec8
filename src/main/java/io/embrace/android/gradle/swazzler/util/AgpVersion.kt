package io.embrace.android.gradle.swazzler.util

/**
 * An Android Gradle Plugin version such as "7.0.4" or "8.0.0-beta01". Versions compare by their
 * numbers; on equal numbers a preview (anything after "-") is below the release.
 */
internal open class AgpVersion(internal val version: String) : Comparable<AgpVersion> {

    /**
     * Missing or non-numeric parts count as 0, e.g. "8.0" gives [8, 0] and "7.x" gives [7, 0].
     */
    private val numbers: List<Int> = version.substringBefore('-').split('.').map { it.toIntOrNull() ?: 0 }
    private val isPreview: Boolean = version.contains('-')

    override fun compareTo(other: AgpVersion): Int {
        // The shorter list is padded with zeros, so "8.0" and "8.0.0" compare equal.
        for (i in 0 until maxOf(numbers.size, other.numbers.size)) {
            val diff = numbers.getOrElse(i) { 0 }.compareTo(other.numbers.getOrElse(i) { 0 })
            if (diff != 0) {
                return diff
            }
        }
        // Reversed order puts a preview below a release, e.g. 8.0.0-beta01 < 8.0.0; two previews
        // of equal numbers compare equal.
        return other.isPreview.compareTo(isPreview)
    }

    object AGP_4_2_2 : AgpVersion("4.2.2")
    object AGP_7_1_0 : AgpVersion("7.1.0")
    object AGP_7_2_0 : AgpVersion("7.2.0")
    object AGP_8_0_0 : AgpVersion("8.0.0")

    /**
     * The AGP that runs this build, read from AGP's own version constant.
     */
    object CURRENT : AgpVersion(com.android.Version.ANDROID_GRADLE_PLUGIN_VERSION)

    companion object {
        /**
         * Inclusive: on 7.2.0, isAtLeast(AGP_7_2_0) is true.
         */
        @JvmStatic
        fun isAtLeast(version: AgpVersion) = CURRENT >= version
    }
}
