package io.embrace.android.gradle.swazzler.util

/**
 * Returns [value], or throws IllegalStateException naming the missing type when it is null.
 */
inline fun <reified T : Any> checkNotNull(value: T?): T =
    value ?: throw IllegalStateException("Required ${T::class.java.simpleName} was null.")
