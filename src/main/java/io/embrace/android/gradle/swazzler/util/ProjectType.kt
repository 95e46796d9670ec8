package io.embrace.android.gradle.swazzler.util

/**
 * The kind of Android project, as decided by [ProjectTypeVerifier].
 */
enum class ProjectType {
    /** A Unity export: Unity symbols were found. */
    UNITY,

    /** A project with its own native code (CMake/ndk-build, or a custom symbols folder). */
    NATIVE,

    /** Any other project. */
    OTHER
}
