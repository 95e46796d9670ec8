/*
 * Compile-time constants for the build's version string and environment name.
 */
package wellenia

object BuildConfig {
    const val VERSION = "0.3.0"
    const val ENV = "prod"
}
