/*
 * Sends JSON posts and multipart file uploads over a blocking OkHttp client. Each public method
 * builds its Request inside a lambda and hands it to execute. execute runs the call, maps the
 * response to Success, Failure or Error, and logs the outcome unless muted.
 */
package io.embrace.android.gradle.swazzler.network

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleUploadTask
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * JSON bodies are sent as UTF-8 text.
 */
private val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()
/**
 * Files are sent as raw bytes with no more specific type.
 */
private val FILE_MEDIA_TYPE = "application/octet-stream".toMediaType()

/**
 * [NetworkService] on OkHttp. Requests go to [baseUrl] plus the endpoint's path; [muteLogs] keeps
 * the outcome of each call out of the log.
 */
class OkHttpNetworkService(
    private val okHttpClient: OkHttpClient,
    private val baseUrl: String,
    private val muteLogs: Boolean,
) : NetworkService {
    private val logger = Logger.newLogger(OkHttpNetworkService::class.java)

    // The JSON string is sent exactly as given and is not validated here.
    override fun postJson(params: PostJsonParams): HttpCallResult = execute(params.endpoint) {
        Request.Builder()
            .url(buildUrl(params.endpoint))
            .post(params.jsonBody.toRequestBody(JSON_MEDIA_TYPE))
            .build()
    }

    // The form carries the app id, API token and build id as text fields, plus the file under the
    // mapping-file key with params.filename as its name. The app id is also sent as a header.
    override fun uploadFile(params: UploadFileParams): HttpCallResult = execute(params.endpoint) {
        val body = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart(GradleUploadTask.KEY_APP_ID, params.appId)
            .addFormDataPart(GradleUploadTask.KEY_API_TOKEN, params.apiToken)
            .addFormDataPart(GradleUploadTask.KEY_BUILD_ID, params.buildId)
            .addFormDataPart(
                GradleUploadTask.KEY_MAPPING_FILE,
                params.filename,
                params.file.asRequestBody(FILE_MEDIA_TYPE)
            )
            .build()
        Request.Builder()
            .url(buildUrl(params.endpoint))
            .header(GradleUploadTask.HEADER_APP_ID, params.appId)
            .post(body)
            .build()
    }

    private fun buildUrl(endpoint: EmbraceEndpoint) = baseUrl.trimEnd('/') + endpoint.path

    /**
     * Building the request happens inside the try as well, so a malformed base URL becomes an
     * [HttpCallResult.Error] too.
     */
    @Suppress("TooGenericExceptionCaught")
    private fun execute(endpoint: EmbraceEndpoint, requestBuilder: () -> Request): HttpCallResult {
        return try {
            // The call blocks the calling thread. use closes the response on every path, including
            // after the error body has been read.
            okHttpClient.newCall(requestBuilder()).execute().use { response ->
                if (response.isSuccessful) {
                    // isSuccessful covers status codes 200 to 299.
                    log { logger.debug("Call to endpoint=$endpoint succeeded with status=${response.code}") }
                    HttpCallResult.Success
                } else {
                    // The body is read only on failure. A null body gives a null message, and an
                    // I/O error while reading it lands in the catch below.
                    val errorMessage = response.body?.string()
                    log { logger.warn("Call to endpoint=$endpoint failed with status=${response.code} error=$errorMessage") }
                    HttpCallResult.Failure(response.code, errorMessage)
                }
            }
        } catch (e: Exception) {
            // Timeouts, refused connections and any other exception all become an Error result
            // instead of propagating.
            log { logger.warn("Call to endpoint=$endpoint could not be made.", e) }
            HttpCallResult.Error(e)
        }
    }

    // Because the function is inline, the log message strings are only built when logs are not
    // muted.
    private inline fun log(block: () -> Unit) {
        if (!muteLogs) {
            block()
        }
    }
}
