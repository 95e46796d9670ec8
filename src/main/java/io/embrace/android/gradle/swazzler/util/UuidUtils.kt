package io.embrace.android.gradle.swazzler.util

import java.util.Locale
import java.util.UUID

/**
 * Locale.ROOT keeps the upper-casing independent of the default locale.
 */
internal object UuidUtils {

    /**
     * A random UUID as 32 upper-case hex digits without dashes, e.g.
     * "0F8FAD5BD9CB469FA16570867728950E".
     */
    @JvmStatic
    fun generateEmbraceUuid(): String =
        UUID.randomUUID().toString().replace("-", "").uppercase(Locale.ROOT)
}
