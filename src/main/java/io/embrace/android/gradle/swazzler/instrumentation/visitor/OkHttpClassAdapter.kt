package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls the OkHttpClient.Builder._preBuild(this) hook at the start of OkHttpClient$Builder.build.
 */
class OkHttpClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (() -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    "build",
    "()Lokhttp3/OkHttpClient;",
    "io/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder",
    "_preBuild",
    "(Lokhttp3/OkHttpClient\$Builder;)V",
    intArrayOf(0)
) {
    companion object {
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
    }
}
