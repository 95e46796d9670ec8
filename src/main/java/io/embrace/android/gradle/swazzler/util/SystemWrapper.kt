/*
 * Reads system properties and environment variables, turning the exceptions these lookups can
 * throw into a null result logged at debug level. Callers therefore cannot tell a missing value
 * from a denied one.
 */
package io.embrace.android.gradle.swazzler.util

import io.embrace.android.gradle.swazzler.Logger

internal class SystemWrapper {
    private val logger: Logger<SystemWrapper> = Logger.newLogger(SystemWrapper::class.java)

    fun getProperty(key: String): String? =
        try {
            System.getProperty(key)
        } catch (se: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $key", se)
            null
        } catch (iae: IllegalArgumentException) {
            logger.debug("IllegalArgumentException thrown while trying to get system property $key", iae)
            null
        }

    fun getenv(name: String): String? =
        try {
            System.getenv(name)
        } catch (se: SecurityException) {
            logger.debug("SecurityException thrown while trying to get system property $name", se)
            null
        }
}
