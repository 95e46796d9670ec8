package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger

/**
 * Smart swazzling. While the transform runs, records per jar or folder which class files the
 * swazzler changed and which it left unchanged; [generateRules] stores those records as rules,
 * and a later build loads them to skip jars where nothing was swazzled and classes that were left
 * unchanged.
 */
class SmartSwazzlingManager(private val storage: SwazzlerRulesFileStorage) {
    private val logger = Logger.newLogger(SmartSwazzlingManager::class.java)

    /**
     * Rules from the last generation, read when the build configures.
     */
    private var rules: Map<String, JarSwazzlingRules> = storage.read()

    /**
     * Filled during this build and kept apart from the loaded rules, so recording does not change
     * this run's skip decisions.
     */
    private val records = mutableMapOf<String, JarSwazzlingRules>()

    /**
     * Class files are recorded by file name (e.g. "Foo.class"), the name they are asked with.
     * Changed files of an incremental folder run come without a jar or folder and are not
     * recorded.
     */
    fun addSwazzledClass(jar: String?, className: String) {
        // A null jar is dropped; a jar gets its entry on first use.
        recordsOf(jar)?.swazzled?.add(className)
    }

    fun addUnswazzledClass(jar: String?, className: String) {
        recordsOf(jar)?.unswazzled?.add(className)
    }

    /**
     * A jar is skipped when the rules list it and none of its classes was swazzled.
     */
    fun shouldSkipJar(jar: String): Boolean = rules[jar]?.swazzled?.isEmpty() ?: false

    /**
     * A class is skipped when the rules list it as unswazzled in [jar] and not also as swazzled
     * (two files of one name in different packages).
     */
    fun shouldSkipClass(jar: String, className: String): Boolean =
        rules[jar]?.let { className in it.unswazzled && className !in it.swazzled } ?: false

    /**
     * Stores what was recorded in this build as the rules for the next ones.
     */
    fun generateRules() {
        logger.info("Generating swazzling rules for ${records.size} jars/folders.")
        // The records replace the earlier rules whole, so jars not seen in this build drop out of
        // the rules.
        storage.write(records)
    }

    /**
     * Drops the loaded rules, the records and the rules file, so the next transform swazzles
     * everything and records it afresh.
     */
    fun cleanRules() {
        logger.info("Cleaning swazzling rules.")
        // Cleared in memory as well as on disk, since the rules loaded at construction would
        // otherwise still skip jars in this build.
        rules = emptyMap()
        records.clear()
        storage.delete()
    }

    private fun recordsOf(jar: String?): JarSwazzlingRules? =
        jar?.let { records.getOrPut(it) { JarSwazzlingRules() } }
}
