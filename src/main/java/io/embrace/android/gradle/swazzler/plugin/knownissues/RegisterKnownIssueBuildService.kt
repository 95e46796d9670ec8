/*
 * Shares one KnownIssuesBuildService across the whole build, while letting each caller add its own
 * issue type to the service's parameters.
 */
package io.embrace.android.gradle.swazzler.plugin.knownissues

import io.embrace.android.gradle.swazzler.plugin.buildreporter.BuildEventsListenerRegistryProvider
import org.gradle.api.Project

/**
 * Registers [KnownIssuesBuildService] once per build, subscribed to task completion, and adds
 * [knownIssueType] to the issues it looks for.
 */
fun registerKnownIssueBuildService(project: Project, knownIssueType: KnownIssuesBuildService.KnownIssueType) {
    val sharedServices = project.gradle.sharedServices
    val serviceName = KnownIssuesBuildService::class.java.name
    // This is checked before registerIfAbsent, so only the first call subscribes the service to
    // task completion events; later calls only add their issue type.
    val isRegistered = sharedServices.registrations.findByName(serviceName) != null

    val serviceProvider = sharedServices.registerIfAbsent(serviceName, KnownIssuesBuildService::class.java) {}
    val parameters = sharedServices.registrations.getByName(serviceName).parameters as KnownIssuesBuildService.Params
    parameters.registeredKnownIssues.add(knownIssueType)

    if (!isRegistered) {
        @Suppress("UnstableApiUsage")
        project.objects.newInstance(BuildEventsListenerRegistryProvider::class.java)
            .buildEventsListenerRegistry
            .onTaskCompletion(serviceProvider)
    }
}
