package io.embrace.android.gradle.swazzler.plugin.rules

import io.embrace.android.gradle.swazzler.plugin.GradleTask
import org.gradle.api.provider.Property
import org.gradle.api.tasks.Internal

/**
 * Writes the smart swazzling rules recorded by the transform during the variant's assemble.
 */
open class SwazzlingRulesGeneratorTask : GradleTask() {

    @get:Internal
    val smartSwazzlingManagerProperty: Property<SmartSwazzlingManager> =
        objects.property(SmartSwazzlingManager::class.java)

    override fun onRun() {
        // Stores only what the transform recorded in this build; with nothing recorded an empty
        // map is written.
        smartSwazzlingManagerProperty.get().generateRules()
    }
}
