package io.embrace.android.gradle.swazzler.config.swazzle

/**
 * One raw swazzle directive map. A data class, so two equal maps are one entry in a set.
 */
data class SwazzleDirective(val directive: Map<String, Any>)
