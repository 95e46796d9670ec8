package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.Logger
import io.embrace.android.gradle.swazzler.plugin.GradleTask

/**
 * Runs after the project's clean and removes what that clean leaves behind: the swazzling rules
 * file in the project folder.
 */
open class EmbraceProjectCleanTask : GradleTask() {
    private val logger = Logger.newLogger(EmbraceProjectCleanTask::class.java)

    /**
     * The rules file lives in the project folder, outside the build directory, so removing it
     * needs this separate task.
     */
    private val rulesFileStorage = SwazzlerRulesFileStorage(project)

    override fun onRun() {
        // delete() returns false when there was no file, which is only logged here.
        if (rulesFileStorage.delete()) {
            logger.info("Deleted the swazzling rules file.")
        } else {
            logger.info("No swazzling rules file to delete.")
        }
    }
}
