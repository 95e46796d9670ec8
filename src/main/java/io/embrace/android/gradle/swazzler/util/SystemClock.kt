package io.embrace.android.gradle.swazzler.util

/**
 * [Clock] reading the system time.
 */
class SystemClock : Clock {
    /**
     * This is wall-clock time, so it can jump when the system clock is changed.
     */
    override fun now(): Long = System.currentTimeMillis()
}
