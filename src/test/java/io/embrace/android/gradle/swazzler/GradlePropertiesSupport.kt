package io.embrace.android.gradle.swazzler

import org.gradle.api.Project
import org.gradle.api.internal.project.ProjectInternal
import org.gradle.api.internal.properties.GradleProperties
import org.gradle.internal.service.DefaultServiceRegistry
import java.lang.reflect.Type

/**
 * ProjectBuilder registers an always-empty [GradleProperties] service, so `providers.gradleProperty`
 * never has a value there. This replaces that service of [project]'s build by one answering from
 * [values]; call it before applying plugins.
 */
fun setGradleProperties(project: Project, values: Map<String, String>) {
    val replacement = object : GradleProperties {
        override fun find(name: String): Any? = values[name]
        override fun mergeProperties(properties: Map<String, Any>): Map<String, Any> = values + properties
    }
    val services = (project as ProjectInternal).services
    services.get(GradleProperties::class.java)
    val getService = DefaultServiceRegistry::class.java.getDeclaredMethod("getService", Type::class.java)
    getService.isAccessible = true
    val service = getService.invoke(services, GradleProperties::class.java)
    var type: Class<*>? = service.javaClass
    while (type != null) {
        val field = type.declaredFields.firstOrNull { it.name == "instance" }
        if (field != null) {
            field.isAccessible = true
            field.set(service, replacement)
            return
        }
        type = type.superclass
    }
    error("cannot replace GradleProperties in ${service.javaClass}")
}
