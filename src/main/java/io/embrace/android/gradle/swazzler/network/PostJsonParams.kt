package io.embrace.android.gradle.swazzler.network

/**
 * A JSON body to POST to [endpoint].
 */
data class PostJsonParams(
    val endpoint: EmbraceEndpoint,
    val jsonBody: String,
)
