package io.embrace.android.gradle.swazzler.config

import java.io.Serializable

/**
 * Host used when no `embrace.baseUrl` replaces it.
 */
private const val DEFAULT_SYMBOL_STORE_HOST_URL = "https://symbol-store.example.com"

/**
 * Appended by the legacy Transform to the name of every original method it renames, so it must be
 * legal inside a Java identifier.
 */
private const val SWAZZLER_METHOD_SUFFIX = "_swazzled_"

/**
 * Plugin-wide settings: the host that symbols and build data are sent to, and the suffix of the
 * methods renamed by the legacy Transform.
 */
class Config(
    val symbolStoreHostUrl: String = DEFAULT_SYMBOL_STORE_HOST_URL
) : Serializable {
    /**
     * This is not a constructor parameter, so every Config has the same suffix whatever its host.
     * For example, "run" becomes "run_swazzled_".
     */
    val swazzlerMethodSuffix: String = SWAZZLER_METHOD_SUFFIX
}

/**
 * Base URL the endpoints are appended to: the host as given when it names its scheme, otherwise
 * the host reached over https.
 */
fun getBaseUrl(host: String): String =
    if (host.contains("://")) host else "https://$host"
