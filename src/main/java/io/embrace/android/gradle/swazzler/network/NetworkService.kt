package io.embrace.android.gradle.swazzler.network

/**
 * Talks to the server. Implementations never throw: every outcome is an [HttpCallResult].
 */
interface NetworkService {
    /**
     * Connection failures come back as HttpCallResult.Error, not as thrown exceptions.
     */
    fun postJson(params: PostJsonParams): HttpCallResult

    fun uploadFile(params: UploadFileParams): HttpCallResult
}
