package io.embrace.android.gradle.swazzler.plugin.resourcesinjection

import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import java.io.IOException

/**
 * Writes the build information the Embrace SDK reads at runtime as an Android values resource file.
 */
class ResourceInjector {
    private val logger = Logger.newLogger(ResourceInjector::class.java)

    /**
     * The values written into the build info file. Flavor name and SDK config are optional.
     */
    interface Configuration {
        fun getAppId(): String
        fun getNdkEnabled(): Boolean
        fun getSdkConfig(): String?
        fun getBuildTypeName(): String
        fun getFlavorName(): String?
        fun getBuildId(): String
    }

    /**
     * Writes [BUILD_INFO_FILE_NAME] under `<resDir>/values/`, replacing any earlier one. The flavor
     * and SDK config entries are only written when they have a value.
     *
     * @throws IOException if the folder or the file cannot be written
     */
    @Throws(IOException::class)
    fun writeBuildInfoFile(resDir: File, configuration: Configuration) {
        val valuesDir = File(resDir, VALUES_DIR_NAME)
        // If the folder cannot be made, writing the file below throws the IOException.
        valuesDir.mkdirs()
        val entries = mutableListOf(
            stringResource(RES_APP_ID, configuration.getAppId()),
            stringResource(RES_BUILD_ID, configuration.getBuildId()),
            stringResource(RES_BUILD_TYPE, configuration.getBuildTypeName()),
            "<bool name=\"$RES_NDK_ENABLED\">${configuration.getNdkEnabled()}</bool>"
        )
        // An empty flavor counts as none, so a build without flavors writes no flavor entry.
        configuration.getFlavorName()?.takeIf { it.isNotEmpty() }?.let {
            entries.add(stringResource(RES_BUILD_FLAVOR, it))
        }
        configuration.getSdkConfig()?.takeIf { it.isNotEmpty() }?.let {
            entries.add(stringResource(RES_SDK_CONFIG, it))
        }
        val file = File(valuesDir, BUILD_INFO_FILE_NAME)
        // writeText replaces the earlier file, so an entry dropped since, such as a removed
        // flavor, does not survive.
        file.writeText(
            "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                "<resources>\n" +
                entries.joinToString("") { "    $it\n" } +
                "</resources>\n",
            Charsets.UTF_8
        )
        logger.info("Build info resources written to ${file.path}")
    }

    /**
     * translatable="false" marks these build values as not to be translated, so lint does not ask
     * for translations.
     */
    private fun stringResource(name: String, value: String) =
        "<string name=\"$name\" translatable=\"false\">${escape(value)}</string>"

    /**
     * Escapes for Android string resources (backslash, quotes, leading @ or ?) and then for XML, so
     * values such as the JSON SDK config reach the app unchanged.
     */
    private fun escape(value: String): String {
        // Backslashes are doubled first, so the backslashes added for quotes and newlines are not
        // doubled again. Example: a"b becomes a\"b.
        val android = value
            .replace("\\", "\\\\")
            .replace("\"", "\\\"")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .let { if (it.startsWith("@") || it.startsWith("?")) "\\$it" else it }
        // XML escaping comes last and & goes first, so the &lt; and &gt; made here are not turned
        // into &amp;lt;. Example: {"a":1} becomes {\"a\":1}.
        return android
            .replace("&", "&amp;")
            .replace("<", "&lt;")
            .replace(">", "&gt;")
    }

    companion object {
        const val VALUES_DIR_NAME = "values"
        const val BUILD_INFO_FILE_NAME = "emb_build_info.xml"
        const val RES_APP_ID = "emb_app_id"
        const val RES_BUILD_ID = "emb_build_id"
        const val RES_BUILD_TYPE = "emb_build_type"
        const val RES_BUILD_FLAVOR = "emb_build_flavor"
        const val RES_NDK_ENABLED = "emb_ndk_enabled"
        const val RES_SDK_CONFIG = "emb_sdk_config"
    }
}
