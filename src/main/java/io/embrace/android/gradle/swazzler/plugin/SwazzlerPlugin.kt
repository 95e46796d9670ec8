package io.embrace.android.gradle.swazzler.plugin

private const val EXTENSION_SWAZZLER = "swazzler"

/**
 * Key used to read the Android extension from project properties.
 */
internal const val PROPERTY_KEY_ANDROID = "android"

private const val ANDROID_APPLICATION_PLUGIN = "com.android.application"
