package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class ResourceInjectorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private fun config(flavor: String?, sdkConfig: String?) = object : ResourceInjector.Configuration {
        override fun getAppId() = "aBc12"
        override fun getNdkEnabled() = true
        override fun getSdkConfig() = sdkConfig
        override fun getBuildTypeName() = "release"
        override fun getFlavorName() = flavor
        override fun getBuildId() = "0F1E2D"
    }

    @Test
    fun writesFlavorAndEscapedSdkConfigWhenSet() {
        val res = tmp.newFolder("res")
        ResourceInjector().writeBuildInfoFile(res, config("paid", """{"a":"it's <b> & \"c\""}"""))
        assertEquals(
            """
            <?xml version="1.0" encoding="utf-8"?>
            <resources>
                <string name="emb_app_id" translatable="false">aBc12</string>
                <string name="emb_build_id" translatable="false">0F1E2D</string>
                <string name="emb_build_type" translatable="false">release</string>
                <bool name="emb_ndk_enabled">true</bool>
                <string name="emb_build_flavor" translatable="false">paid</string>
                <string name="emb_sdk_config" translatable="false">{\"a\":\"it\'s &lt;b&gt; &amp; \\\"c\\\"\"}</string>
            </resources>
            
            """.trimIndent(),
            File(res, "values/emb_build_info.xml").readText()
        )
    }

    @Test
    fun leavesOutUnsetFlavorAndSdkConfig() {
        val res = tmp.newFolder("res")
        // AGP names the flavor of a variant without flavors "".
        ResourceInjector().writeBuildInfoFile(res, config("", null))
        val lines = File(res, "values/emb_build_info.xml").readLines()
        assertEquals(listOf("emb_app_id", "emb_build_id", "emb_build_type", "emb_ndk_enabled"),
            lines.mapNotNull { Regex("name=\"(\\w+)\"").find(it)?.groupValues?.get(1) })
    }

    @Test(expected = IOException::class)
    fun unwritableFolderThrowsIOException() {
        ResourceInjector().writeBuildInfoFile(tmp.newFile("res"), config(null, null))
    }
}
