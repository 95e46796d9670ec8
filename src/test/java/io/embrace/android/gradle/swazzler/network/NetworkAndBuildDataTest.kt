package io.embrace.android.gradle.swazzler.network

import com.google.gson.Gson
import com.google.gson.JsonObject
import io.embrace.android.gradle.swazzler.di.ConfigParams
import io.embrace.android.gradle.swazzler.di.DependencyInjectionParams
import io.embrace.android.gradle.swazzler.di.DependencyInjectionProviderBuildService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildInfoReporterService
import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildStaticData
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadHandshakeRequest
import io.embrace.android.gradle.swazzler.plugin.ndk.NdkUploadHandshakeResponse
import java.io.File
import java.lang.reflect.Proxy
import java.net.ServerSocket
import java.nio.file.Files
import java.util.Base64
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.gradle.api.provider.Property
import org.gradle.testfixtures.ProjectBuilder
import org.gradle.tooling.events.FinishEvent
import org.gradle.tooling.events.task.TaskFinishEvent
import org.gradle.tooling.events.task.TaskOperationDescriptor
import org.gradle.tooling.events.task.TaskSuccessResult
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test

/**
 * The network layer, the NDK handshake and the build data report against the stand-in server of
 * stubs/, started as a process on a free port.
 */
class NetworkAndBuildDataTest {

    companion object {
        private lateinit var server: Process
        private lateinit var store: File
        private lateinit var baseUrl: String

        @BeforeClass
        @JvmStatic
        fun startStandIn() {
            store = Files.createTempDirectory("symbol-store").toFile()
            val java = File(System.getProperty("java.home"), "bin/java").path
            server = ProcessBuilder(java, "stubs/SymbolStoreServer.java", "0", store.path).start()
            val firstLine = server.inputStream.bufferedReader().readLine()
            baseUrl = "http://127.0.0.1:" + firstLine.substringAfterLast(':')
        }

        @AfterClass
        @JvmStatic
        fun stopStandIn() {
            server.destroy()
            store.deleteRecursively()
        }
    }

    private val client = OkHttpClient()
    private val service = OkHttpNetworkService(client, baseUrl, false)

    private fun storedRequests(): List<JsonObject> =
        store.listFiles { f -> f.name.startsWith("request-") }!!.sorted()
            .map { Gson().fromJson(it.readText(), JsonObject::class.java) }

    @Test
    fun uploadIsMultipartWithTheUploadKeysAndTheAppIdHeader() {
        val mapping = File.createTempFile("mapping", ".txt").apply { writeText("a -> b") }

        val result = service.uploadFile(UploadFileParams(EmbraceEndpoint.PROGUARD, "appId1", "token123", mapping, "mapping.txt", "build1"))

        assertEquals(HttpCallResult.Success, result)
        val request = storedRequests().last()
        assertEquals("/proguard", request["path"].asString)
        val headers = request["headers"].asJsonObject.entrySet().associate { it.key.lowercase() to it.value.asJsonArray[0].asString }
        assertEquals("appId1", headers["x-em-aid"])
        val parts = request["parts"].asJsonArray.map { it.asJsonObject }.associateBy { it["name"].asString }
        assertEquals("appId1", parts["app"]!!["value"].asString)
        assertEquals("token123", parts["token"]!!["value"].asString)
        assertEquals("build1", parts["id"]!!["value"].asString)
        assertEquals("mapping.txt", parts["file"]!!["filename"].asString)
        assertEquals("a -> b", String(Base64.getDecoder().decode(parts["file"]!!["base64"].asString)))
    }

    @Test
    fun nonSuccessStatusIsAFailure() {
        val result = service.postJson(PostJsonParams(EmbraceEndpoint.STATIC_BUILD_DATA, jsonBody = "{not json"))

        assertEquals(400, (result as HttpCallResult.Failure).code)
    }

    @Test
    fun refusedConnectionIsAnError() {
        val freePort = ServerSocket(0).use { it.localPort }

        val result = OkHttpNetworkService(client, "http://127.0.0.1:$freePort", true)
            .postJson(PostJsonParams(EmbraceEndpoint.DYNAMIC_BUILD_DATA, jsonBody = "{}"))

        assertTrue(result is HttpCallResult.Error)
    }

    @Test
    fun handshakeAsksOnlyForTheSymbolsTheServerLacks() {
        val gson = Gson()
        val symbols = mapOf("arm64-v8a" to mapOf("libfoo.so" to "id-foo", "libbar.so" to "id-bar"))
        fun handshake(): NdkUploadHandshakeResponse {
            val body = gson.toJson(NdkUploadHandshakeRequest("ndkApp", "token123", "release", symbols))
            val request = Request.Builder().url(baseUrl + EmbraceEndpoint.NDK_HANDSHAKE.path)
                .post(body.toRequestBody("application/json".toMediaType())).build()
            return client.newCall(request).execute().use { gson.fromJson(it.body!!.string(), NdkUploadHandshakeResponse::class.java) }
        }

        assertEquals(mapOf("arm64-v8a" to listOf("libfoo.so", "libbar.so")), handshake().symbols)
        val upload = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("app", "ndkApp").addFormDataPart("token", "token123")
            .addFormDataPart("id", "id-foo").addFormDataPart("arch", "arm64-v8a")
            .addFormDataPart("file", "libfoo.so", "zstd bytes".toRequestBody()).build()
        client.newCall(Request.Builder().url(baseUrl + EmbraceEndpoint.NDK.path).header("X-EM-AID", "ndkApp").post(upload).build())
            .execute().close()
        assertEquals(mapOf("arm64-v8a" to listOf("libbar.so")), handshake().symbols)
    }

    @Test
    fun buildEndSendsStaticThenDynamicDataWithTheSameRequestId() {
        val objects = ProjectBuilder.builder().build().objects
        val diService = object : DependencyInjectionProviderBuildService() {
            override fun getParameters() = object : DependencyInjectionProviderBuildService.Params {
                override val dependencyInjectionParams = objects.listProperty(DependencyInjectionParams::class.java)
                    .value(listOf(ConfigParams(baseUrl)))
            }
        }
        fun flag(value: Boolean): Property<Boolean> = objects.property(Boolean::class.javaObjectType).value(value)
        val params = object : BuildInfoReporterService.Params {
            override val buildStaticData = objects.property(BuildStaticData::class.java).value(staticData())
            override fun getIsCollectBuildDataDisabled() = flag(false)
            override fun getIsTesting() = flag(true)
            override val dependencyInjectionProvider =
                objects.property(DependencyInjectionProviderBuildService::class.java).value(diService)
            override fun getDidGradleConfigurationPhaseRan() = flag(true)
        }
        val reporter = object : BuildInfoReporterService() {
            override fun getParameters() = params
        }
        val before = storedRequests().size

        reporter.onFinish(taskFinishEvent("ndkUploadTaskRelease"))
        reporter.onFinish(taskFinishEvent("compileReleaseKotlin"))
        reporter.close()

        val sent = storedRequests().drop(before)
        assertEquals(listOf("/static-build-data", "/dynamic-build-data"), sent.map { it["path"].asString })
        val static = Gson().fromJson(sent[0]["body"].asString, JsonObject::class.java)
        val dynamic = Gson().fromJson(sent[1]["body"].asString, JsonObject::class.java)
        assertEquals("request-1", static["metadataRequestId"].asString)
        assertTrue(static["didGradleConfigurationPhaseRan"].asBoolean)
        assertEquals("request-1", dynamic["metadataRequestId"].asString)
        val task = dynamic["tasks"].asJsonArray.single().asJsonObject
        assertEquals(listOf("ndkUploadTask", "Release", "SUCCESS"), listOf("name", "buildId", "result").map { task[it].asString })
    }

    private fun staticData() = BuildStaticData(
        "request-1", emptyList(), "0.3.0", "7.6.4", "7.0.4", true, true, false, "assembleRelease", false, "",
        "Linux", "17", "17", "Console", true, true, false, false, "",
    )

    private fun taskFinishEvent(taskName: String): FinishEvent {
        val descriptor = fake<TaskOperationDescriptor>("getName" to taskName)
        val result = fake<TaskSuccessResult>("getStartTime" to 10L, "getEndTime" to 20L, "isUpToDate" to false, "isFromCache" to false)
        return fake<TaskFinishEvent>("getDescriptor" to descriptor, "getResult" to result)
    }

    private inline fun <reified T> fake(vararg answers: Pair<String, Any>): T =
        Proxy.newProxyInstance(T::class.java.classLoader, arrayOf(T::class.java)) { _, method, _ ->
            answers.toMap()[method.name]
        } as T
}
