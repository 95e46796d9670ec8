package io.embrace.android.gradle.swazzler.plugin.ndk

import com.google.gson.Gson
import java.io.File
import java.security.MessageDigest
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.ResponseBody

private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
private const val ID_ALGORITHM = "SHA-1"
private const val BUFFER_SIZE = 16 * 1024

/**
 * The NDK symbols handshake: the id of every symbol file goes to the server in an
 * [NdkUploadHandshakeRequest], and the [NdkUploadHandshakeResponse] names the files it still lacks.
 *
 * Request:  `{"app": "...", "token": "...", "variant": "release", "archs": {"arm64-v8a": {"libfoo.so": "<id>"}}}`
 * Response: `{"archs": {"arm64-v8a": ["libfoo.so"]}}`, an empty or missing `archs` asks for nothing.
 */
internal class NdkUploadHandshake(private val gson: Gson) {

    /**
     * Builds the request for the symbol files per architecture (architecture -> file name -> file),
     * giving each file its id.
     */
    fun buildRequest(
        appId: String,
        apiToken: String?,
        variant: String?,
        symbolFiles: Map<String, Map<String, File>>
    ): NdkUploadHandshakeRequest = NdkUploadHandshakeRequest(
        appId,
        apiToken,
        variant,
        symbolFiles.mapValues { (_, files) -> files.mapValues { (_, file) -> computeId(file) }.toSortedMap() }
            .toSortedMap()
    )

    fun toRequestBody(request: NdkUploadHandshakeRequest): RequestBody =
        gson.toJson(request).toRequestBody(JSON_MEDIA_TYPE)

    fun readResponse(body: ResponseBody): NdkUploadHandshakeResponse? =
        gson.fromJson(body.charStream(), NdkUploadHandshakeResponse::class.java)

    /**
     * The id of a symbol file is the hex SHA-1 of its content, so an unchanged file keeps its id
     * across builds and the server asks for it only once.
     */
    fun computeId(file: File): String {
        val digest = MessageDigest.getInstance(ID_ALGORITHM)
        file.inputStream().use { input ->
            val buffer = ByteArray(BUFFER_SIZE)
            var n: Int
            while (input.read(buffer).also { n = it } > -1) {
                digest.update(buffer, 0, n)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
