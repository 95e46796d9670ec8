package io.embrace.android.gradle.swazzler.plugin.rules

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import io.embrace.android.gradle.swazzler.Logger
import java.io.File
import org.gradle.api.Project

/**
 * Keeps the smart swazzling rules in one JSON file in the project folder, where the project's own
 * clean does not remove it.
 */
class SwazzlerRulesFileStorage(project: Project) {
    private val logger = Logger.newLogger(SwazzlerRulesFileStorage::class.java)

    /**
     * The path depends only on the project folder, so all variants of the project share one rules
     * file.
     */
    private val rulesFile = File(project.projectDir, RULES_FILE_NAME)

    private val gson = Gson()

    /**
     * The stored rules keyed by jar or folder name; empty when no rules file exists.
     */
    fun read(): Map<String, JarSwazzlingRules> {
        if (!rulesFile.isFile) {
            logger.debug("No swazzling rules file found {file=$rulesFile}.")
            return emptyMap()
        }
        logger.debug("Reading swazzling rules {file=$rulesFile}.")
        // use closes the reader even when parsing throws; Gson returns null for an empty file,
        // hence the empty-map fallback.
        return rulesFile.bufferedReader().use {
            gson.fromJson<Map<String, JarSwazzlingRules>>(it, RULES_TYPE.type)
        } ?: emptyMap()
    }

    fun write(rules: Map<String, JarSwazzlingRules>) {
        logger.debug("Writing swazzling rules for ${rules.size} jars/folders {file=$rulesFile}.")
        // The whole file is rewritten; earlier content is replaced, not merged.
        rulesFile.writeText(gson.toJson(rules, RULES_TYPE.type))
    }

    /**
     * Returns whether a rules file existed and was deleted.
     */
    fun delete(): Boolean {
        logger.debug("Deleting swazzling rules {file=$rulesFile}.")
        return rulesFile.delete()
    }

    companion object {
        const val RULES_FILE_NAME = "embrace-swazzling-rules.json"
        /**
         * The TypeToken keeps the generic map type so Gson builds JarSwazzlingRules values rather
         * than plain maps.
         */
        private val RULES_TYPE = object : TypeToken<Map<String, JarSwazzlingRules>>() {}
    }
}

/**
 * The class files of one jar or folder that the swazzler changed and those it left unchanged.
 */
class JarSwazzlingRules(
    val swazzled: MutableSet<String> = mutableSetOf(),
    val unswazzled: MutableSet<String> = mutableSetOf()
)
