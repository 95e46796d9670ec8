package io.embrace.android.gradle.swazzler.config.variant

import com.android.build.gradle.api.ApplicationVariant
import com.android.builder.model.SourceProvider
import io.embrace.android.gradle.swazzler.plugin.SwazzlerException
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.lang.reflect.Proxy

class VariantConfigurationBuilderForValueSourceTest {

    @get:Rule
    val tmp = TemporaryFolder()

    /** A variant as AGP lists its source sets: main first, the variant's own last. */
    private fun variant(name: String, vararg sourceSets: String): ApplicationVariant {
        val providers = sourceSets.map { sourceSet ->
            proxy(SourceProvider::class.java) { method -> if (method == "getName") sourceSet else null }
        }
        return proxy(ApplicationVariant::class.java) { method ->
            when (method) {
                "getName" -> name
                "getVersionName" -> "1.2"
                "getSourceSets" -> providers
                else -> null
            }
        }
    }

    private fun <T> proxy(type: Class<T>, answer: (String) -> Any?): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ -> answer(method.name) })

    @Test
    fun `the most specific source set's file wins, down to main`() {
        val dir = tmp.newFolder()
        dir.resolve("src/main").mkdirs()
        dir.resolve("src/main/embrace-config.json").writeText("""{"app_id": "mainA", "api_token": "t"}""")
        dir.resolve("src/paid").mkdirs()
        dir.resolve("src/paid/embrace-config.json").writeText("""{"app_id": "paidA", "ndk_enabled": 1}""")
        val project = ProjectBuilder.builder().withProjectDir(dir).build()
        val builder = VariantConfigurationBuilderForValueSource(project.layout.projectDirectory, project.providers)

        val paidRelease = builder.buildVariantConfiguration(variant("paidRelease", "main", "paid", "release", "paidRelease")).get()
        val freeRelease = builder.buildVariantConfiguration(variant("freeRelease", "main", "free", "release", "freeRelease")).get()

        assertEquals(listOf("paidA", null, true, "paidRelease", "1.2"),
            paidRelease.run { listOf(appId, apiToken, ndkEnabled, variantName, variantVersion) })
        assertEquals(listOf("mainA", "t", null, "freeRelease"),
            freeRelease.run { listOf(appId, apiToken, ndkEnabled, variantName) })
    }

    @Test
    fun `a variant without a config file fails`() {
        val project = ProjectBuilder.builder().withProjectDir(tmp.newFolder()).build()
        val builder = VariantConfigurationBuilderForValueSource(project.layout.projectDirectory, project.providers)

        val message = try {
            builder.buildVariantConfiguration(variant("debug", "main", "debug"))
            "no failure"
        } catch (e: SwazzlerException) {
            e.message
        }

        assertEquals("Unable to build VariantConfiguration for variant=debug", message)
    }
}
