package io.embrace.android.gradle.swazzler.plugin.ndk

import org.gradle.api.Task
import org.gradle.api.provider.Property
import org.gradle.api.specs.Spec

/**
 * A spec that determines whether a [Task] is executed.
 *
 * This is used to conditionally execute the [NdkUploadTask]. The [NdkUploadTask] is only executed if the
 * `ndkEnabled` property is set to `true`.
 *
 * @property ndkEnabled Indicates whether the NDK upload task is enabled.
 */
internal class NdkEnabledSpec(
    private val ndkEnabled: Property<Boolean>
) : Spec<Task> {
    /**
     * An unset ndkEnabled counts as false, so the task is skipped rather than failing on a missing
     * value.
     */
    override fun isSatisfiedBy(task: Task): Boolean {
        return ndkEnabled.getOrElse(false)
    }
}
