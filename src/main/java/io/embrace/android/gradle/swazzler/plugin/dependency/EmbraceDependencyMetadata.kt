package io.embrace.android.gradle.swazzler.plugin.dependency

import wellenia.BuildConfig

/**
 * Shared group of every module below. For example, OkHttp("x") gives
 * "io.embrace:embrace-android-okhttp3:x". Core defaults to BuildConfig.VERSION.
 */
private const val EMBRACE_GROUP = "io.embrace"

/**
 * Coordinates of the Embrace SDK modules the plugin can install.
 */
sealed class EmbraceDependencyMetadata(
    val group: String,
    val artefact: String,
    val version: String
) {

    /**
     * The `group:artefact:version` notation Gradle accepts for a dependency.
     */
    fun gradleShortNomenclature(): String = "$group:$artefact:$version"

    /**
     * The core SDK.
     */
    class Core(version: String = BuildConfig.VERSION) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-sdk", version)

    /**
     * The module with the OkHttp hooks.
     */
    class OkHttp(version: String) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-okhttp3", version)

    /**
     * The module with the Firebase Cloud Messaging hooks.
     */
    class Fcm(version: String) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-fcm", version)

    /**
     * The module for Jetpack Compose.
     */
    class JetpackCompose(version: String) :
        EmbraceDependencyMetadata(EMBRACE_GROUP, "embrace-android-compose", version)
}
