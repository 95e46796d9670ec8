package io.embrace.android.gradle.swazzler.network

import java.net.ServerSocket
import okhttp3.OkHttpClient
import org.junit.Assert.assertTrue
import org.junit.Test

class OkHttpNetworkServiceTest {

    @Test
    fun refusedConnectionIsAnError() {
        val freePort = ServerSocket(0).use { it.localPort }

        val result = OkHttpNetworkService(OkHttpClient(), "http://127.0.0.1:$freePort", true)
            .postJson(PostJsonParams(EmbraceEndpoint.DYNAMIC_BUILD_DATA, jsonBody = "{}"))

        assertTrue(result is HttpCallResult.Error)
    }
}
