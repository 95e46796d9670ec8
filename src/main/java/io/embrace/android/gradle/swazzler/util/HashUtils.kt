package io.embrace.android.gradle.swazzler.util

import java.util.zip.CRC32

/**
 * Hashes used by the swazzler.
 */
object HashUtils {

    /**
     * CRC32 of the UTF-8 bytes of [value], e.g. the id the swazzler gives a class from its name.
     */
    @JvmStatic
    fun generateCrc32Hash(value: String): Long = CRC32().apply { update(value.toByteArray(Charsets.UTF_8)) }.value
}
