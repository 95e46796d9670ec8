package io.embrace.android.gradle.swazzler.plugin.oldtransform

import io.embrace.android.gradle.swazzler.plugin.SwazzlerException

/**
 * Top level swazzle exception for all Swazzle transforms
 */
@Deprecated("")
class SwazzleTransformException(message: String?, cause: Throwable?) : SwazzlerException(message, cause)
