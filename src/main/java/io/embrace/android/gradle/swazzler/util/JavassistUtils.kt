package io.embrace.android.gradle.swazzler.util

import javassist.CtClass
import javassist.CtMethod

/**
 * Javassist lookups that answer null instead of throwing NotFoundException.
 */
object JavassistUtils {

    /**
     * The method [clazz] itself declares with this name and JVM descriptor (e.g.
     * "(Landroid/view/View;)V"), or null when it declares none; inherited methods are not found.
     */
    @JvmStatic
    fun findDeclaredMethod(clazz: CtClass, name: String, signature: String): CtMethod? =
        clazz.declaredMethods.firstOrNull { it.name == name && it.signature == signature }
}
