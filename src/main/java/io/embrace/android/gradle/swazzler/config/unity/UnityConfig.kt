/*
 * Holds the Unity settings read from the config file; the nested builder lets Java callers build
 * one through the static newBuilder(). A builder that was never given a name builds
 * UnityConfig(null).
 */
package io.embrace.android.gradle.swazzler.config.unity

import java.io.Serializable

/**
 * The `unity` object of embrace-config.json.
 */
data class UnityConfig(
    val symbolsArchiveName: String?
) : Serializable {

    class Builder {
        private var symbolsArchiveName: String? = null

        fun withSymbolsArchiveName(symbolsArchiveName: String) = apply {
            this.symbolsArchiveName = symbolsArchiveName
        }

        fun build() = UnityConfig(symbolsArchiveName)
    }

    companion object {
        @JvmStatic
        fun newBuilder() = Builder()
    }
}
