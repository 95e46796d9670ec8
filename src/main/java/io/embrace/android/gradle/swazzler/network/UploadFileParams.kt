package io.embrace.android.gradle.swazzler.network

import java.io.File

/**
 * A file to upload to [endpoint] as a multipart request, sent under [filename].
 */
data class UploadFileParams(
    val endpoint: EmbraceEndpoint,
    val appId: String,
    val apiToken: String,
    val file: File,
    val filename: String,
    val buildId: String,
)
