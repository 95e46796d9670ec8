package io.embrace.android.gradle.swazzler.plugin

import org.gradle.api.Action
import org.gradle.api.Project

/**
 * Runs once the project's build script has been evaluated and hands the project to
 * [SwazzlerPlugin.onProjectEvaluated].
 */
internal class AfterEvaluateAction(
    private val owner: SwazzlerPluginApplyAction
) : Action<Project> {
    /**
     * The evaluated project is forwarded to the plugin, reached through the owning apply action.
     */
    override fun execute(project: Project) {
        owner.plugin.onProjectEvaluated(project)
    }
}
