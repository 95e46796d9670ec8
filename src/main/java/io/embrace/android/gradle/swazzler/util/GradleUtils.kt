package io.embrace.android.gradle.swazzler.util

import java.util.function.BiFunction
import java.util.function.Supplier
import org.gradle.api.provider.ListProperty
import org.gradle.api.provider.Provider

internal object GradleUtils {

    /**
     * Combines two providers into one. Gradle below 6.6 has no Provider.zip, so both values are
     * collected in a list property from [listPropertySupplier] and combined from there.
     */
    @Suppress("UNCHECKED_CAST")
    fun <A : Any, B : Any, R : Any> zip(
        listPropertySupplier: Supplier<ListProperty<Any>>,
        left: Provider<A>,
        right: Provider<B>,
        combiner: BiFunction<in A, in B, out R>
    ): Provider<R> {
        if (GradleCompatibilityHelper.isZipSupported()) {
            return left.zip(right, combiner)
        }
        // Values are added in order, so element 0 is left and element 1 is right.
        val values = listPropertySupplier.get()
        GradleCompatibilityHelper.add(values, left)
        GradleCompatibilityHelper.add(values, right)
        // These casts hold because only left and right were added, in that order.
        return values.map { combiner.apply(it[0] as A, it[1] as B) }
    }
}
