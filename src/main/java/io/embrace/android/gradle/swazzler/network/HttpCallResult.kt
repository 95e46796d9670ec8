package io.embrace.android.gradle.swazzler.network

/**
 * Outcome of a call made through [NetworkService].
 */
sealed class HttpCallResult {
    /**
     * The server answered with a 2xx status.
     */
    object Success : HttpCallResult()

    /**
     * The server answered with a status other than 2xx.
     */
    data class Failure(val code: Int, val errorMessage: String?) : HttpCallResult()

    /**
     * The call did not get an answer, e.g. the connection failed or timed out.
     */
    data class Error(val exception: Exception) : HttpCallResult()
}
