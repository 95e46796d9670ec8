package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Cleans the smart swazzling rules before the transform runs, so it swazzles every class and
 * records the outcome.
 */
open class SwazzlingRulesCleanerTask : GradleTask() {

    /**
     * Internal: the manager is not a task input and does not affect up-to-date checks.
     */
    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        smartSwazzlingManagerProperty.get().cleanRules()
    }
}
