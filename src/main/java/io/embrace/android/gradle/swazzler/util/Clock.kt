package io.embrace.android.gradle.swazzler.util

/**
 * Source of the current time, in milliseconds since the epoch.
 */
interface Clock {
    /**
     * Milliseconds since the epoch, as SystemClock gets from System.currentTimeMillis.
     */
    fun now(): Long
}
