/*
 * Wraps Gradle's own version type so comparisons delegate to it, with fixed constants for the
 * thresholds checked elsewhere and CURRENT for the running Gradle.
 */
package io.embrace.android.gradle.swazzler.util

internal open class GradleVersion(internal val version: org.gradle.util.GradleVersion) : Comparable<GradleVersion> {
    override fun compareTo(other: GradleVersion): Int {
        return version.compareTo(other.version)
    }

    object GRADLE_6_2 : GradleVersion(org.gradle.util.GradleVersion.version("6.2"))
    object GRADLE_6_5 : GradleVersion(org.gradle.util.GradleVersion.version("6.5"))
    object GRADLE_6_6 : GradleVersion(org.gradle.util.GradleVersion.version("6.6"))
    object GRADLE_7_0 : GradleVersion(org.gradle.util.GradleVersion.version("7.0"))
    object GRADLE_7_4 : GradleVersion(org.gradle.util.GradleVersion.version("7.4"))
    object GRADLE_7_6 : GradleVersion(org.gradle.util.GradleVersion.version("7.6"))
    object GRADLE_8_0 : GradleVersion(org.gradle.util.GradleVersion.version("8.0"))
    class CURRENT : GradleVersion(org.gradle.util.GradleVersion.current())

    companion object {
        /**
         * A new CURRENT is built on each call. Equal versions count as at least, so
         * isAtLeast(GRADLE_8_0) is true on 8.0 and isBelow(GRADLE_8_0) is false.
         */
        @JvmStatic
        fun isAtLeast(version: GradleVersion) = CURRENT().compareTo(version) >= 0

        @JvmStatic
        fun isBelow(version: GradleVersion) = !isAtLeast(version)
    }
}
