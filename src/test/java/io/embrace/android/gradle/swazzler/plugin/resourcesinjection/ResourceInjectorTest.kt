/*
 * Writes the build-info resource file of a release build through ResourceInjector and checks its
 * last lines: the flavor and SDK config entries appear only when set, and the config is escaped.
 */
package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResourceInjectorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    /** Writes the build info of a release build with [flavor] and [sdkConfig]; returns its lines. */
    private fun write(flavor: String, sdkConfig: String?): List<String> {
        // A fresh folder per call, so the two writes never read each other's file.
        val res = tmp.newFolder()
        ResourceInjector().writeBuildInfoFile(res, object : ResourceInjector.Configuration {
            override fun getAppId() = "aBc12"
            override fun getNdkEnabled() = true
            override fun getSdkConfig() = sdkConfig
            override fun getBuildTypeName() = "release"
            override fun getFlavorName() = flavor
            override fun getBuildId() = "0F1E2D"
        })
        return File(res, "values/emb_build_info.xml").readLines()
    }

    @Test
    fun flavorAndEscapedSdkConfigOnlyWhenSet() {
        // The expected lines show the escaping: quotes become \", the apostrophe becomes \', <, >
        // and & become entity references, and the escaped quotes in the input become \\\". With
        // flavor "" and a null config, the line before </resources> is the NDK flag, so neither
        // entry is written.
        assertEquals(
            listOf(
                "    <string name=\"emb_build_flavor\" translatable=\"false\">paid</string>",
                "    <string name=\"emb_sdk_config\" translatable=\"false\">{\\\"a\\\":\\\"it\\'s &lt;b&gt; &amp; \\\\\\\"c\\\\\\\"\\\"}</string>",
                "</resources>"
            ),
            write("paid", """{"a":"it's <b> & \"c\""}""").takeLast(3)
        )
        // AGP names the flavor of a variant without flavors "".
        assertEquals("    <bool name=\"emb_ndk_enabled\">true</bool>", write("", null).dropLast(1).last())
    }
}
