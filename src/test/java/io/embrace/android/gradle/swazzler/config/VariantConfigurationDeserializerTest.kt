package io.embrace.android.gradle.swazzler.config

import com.google.gson.GsonBuilder
import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class VariantConfigurationDeserializerTest {

    private fun read(json: String): VariantConfiguration = GsonBuilder()
        .registerTypeAdapter(
            VariantConfiguration::class.java,
            VariantConfigurationDeserializer(Logger.newLogger(javaClass), "release", "1.0")
        )
        .create().fromJson(json, VariantConfiguration::class.java)

    @Test
    fun `ndk_enabled takes loose booleans and an unreadable one is left unset`() {
        assertEquals(
            listOf(true, false, null),
            listOf("1", "\"FALSE\"", "\"yes\"").map { read("""{"ndk_enabled": $it}""").ndkEnabled }
        )
    }

    @Test
    fun `an empty unity symbols archive name fails`() {
        val error = assertThrows(SwazzlerException::class.java) { read("""{"unity": {"symbols_archive_name": ""}}""") }
        assertTrue(error.message!!.contains("The unity:symbols_archive_name cannot be an empty string"))
    }
}
