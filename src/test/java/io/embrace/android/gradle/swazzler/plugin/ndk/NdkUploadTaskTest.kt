/*
 * Runs the native-symbol upload task against a local HTTP server that answers every request with
 * 403. The test checks that only the handshake request is sent, that it names the .so file but not
 * the text file beside it in the same architecture folder, and that the refusal surfaces as a
 * TaskException from onRun. The server's handler appends each request to a shared list, which the
 * assertions read once onRun has thrown.
 */
package io.embrace.android.gradle.swazzler.plugin.ndk

import com.sun.net.httpserver.HttpServer
import io.embrace.android.gradle.swazzler.di.DefaultDependencyInjectionProvider
import io.embrace.android.gradle.swazzler.plugin.TaskException
import io.embrace.android.gradle.swazzler.plugin.model.AndroidCompactedVariantData
import java.net.InetSocketAddress
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class NdkUploadTaskTest {

    @Test
    fun onlySoFilesAreOfferedAndAForbiddenHandshakeFailsTheTask() {
        val requests = mutableListOf<String>()
        // Port 0 lets the OS pick a free port; the task's upload URL is built from the port read
        // back from server.address, so it always points here.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") {
                // Each request is stored as "path body", so the assertions can split off the path
                // at the first space and still search the body for file names.
                requests += it.requestURI.path + " " + String(it.requestBody.readBytes())
                // A 403 with length -1 sends no body; the test expects the task to stop after this
                // first refusal.
                it.sendResponseHeaders(403, -1)
                it.close()
            }
            start()
        }
        val project = ProjectBuilder.builder().build()
        project.file("symbols/arm64-v8a/liba.so").apply { parentFile.mkdirs(); writeText("elf") }
        // A non-.so file in the same folder, used to show the handshake lists only .so files.
        project.file("symbols/arm64-v8a/readme.txt").writeText("not a symbol file")
        val task = project.tasks.create("ndkUploadTaskRelease", NdkUploadTask::class.java).apply {
            dependencyInjectionProvider.set(DefaultDependencyInjectionProvider())
            variantInfo.set(AndroidCompactedVariantData("release", "", "release"))
            appId.set("abcde")
            apiToken.set("token")
            urlSymbolUpload.set("http://127.0.0.1:${server.address.port}")
            ndkType.set(NdkUploadTask.NdkType.NATIVE)
            setArchitectureFilesForNative(project.files("symbols/arm64-v8a"))
            generatedEmbraceResourcesDirectory.set(project.file("build/res"))
            deobfuscatedFilesDirPath.set(project.file("build/mapping"))
        }

        try {
            assertThrows(TaskException::class.java) { task.onRun() }
            // Comparing with a one-element list also fails if any request followed the handshake.
            assertEquals(listOf("/ndk-handshake"), requests.map { it.substringBefore(' ') })
            assertTrue(requests[0].contains("liba.so") && !requests[0].contains("readme.txt"))
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound to its
            // port.
            server.stop(0)
        }
    }
}
