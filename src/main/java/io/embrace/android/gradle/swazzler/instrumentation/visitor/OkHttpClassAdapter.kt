/*
 * Instruments OkHttpClient$Builder in two places. The parent HookClassAdapter hooks build(), and
 * the visitMethod override below also wraps every constructor so that a second hook is emitted
 * before each void return. Both hooks receive the builder from slot 0 and share HOOK_OWNER and
 * HOOK_DESCRIPTOR.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

private const val HOOK_OWNER =
    "io/embrace/android/embracesdk/okhttp3/swazzle/callback/okhttp3/OkHttpClient\$Builder"
private const val HOOK_DESCRIPTOR = "(Lokhttp3/OkHttpClient\$Builder;)V"

/**
 * Calls the OkHttpClient.Builder._preBuild(this) hook at the start of OkHttpClient$Builder.build,
 * and OkHttpClient.Builder._constructorOnPostBody(this) before each normal return of its constructors.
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
    HOOK_OWNER,
    "_preBuild",
    HOOK_DESCRIPTOR,
    intArrayOf(0)
) {

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        // Calling super first lets the parent wrap build(). Since build and <init> are different
        // names, the parent's wrapper and this one never apply to the same method.
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // Any descriptor passes, so every constructor overload is hooked.
        if (methodVisitor == null || name != "<init>") {
            return methodVisitor
        }
        return object : MethodVisitor(api, methodVisitor) {
            override fun visitInsn(opcode: Int) {
                // Only RETURN is matched, so a constructor that ends by throwing gets no call. A
                // constructor with two return paths gets two calls.
                if (opcode == Opcodes.RETURN) {
                    // At a constructor's RETURN the super or this call has already run, so slot 0
                    // holds an initialized builder that can be passed.
                    visitVarInsn(Opcodes.ALOAD, 0)
                    visitMethodInsn(Opcodes.INVOKESTATIC, HOOK_OWNER, "_constructorOnPostBody", HOOK_DESCRIPTOR, false)
                    logger { "Inserted call of $HOOK_OWNER._constructorOnPostBody in $className.$name$descriptor" }
                }
                // The hook is emitted before the original instruction is forwarded, so it runs
                // just before the constructor exits.
                super.visitInsn(opcode)
            }

            // The builder is pushed on whatever the constructor left on the stack at its return.
            override fun visitMaxs(maxStack: Int, maxLocals: Int) {
                // Example: a constructor whose max stack was 2 is declared with 3.
                super.visitMaxs(maxStack + 1, maxLocals)
            }
        }
    }

    companion object {
        /**
         * The class name is compared exactly, so subclasses of the builder are not instrumented.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.className == "okhttp3.OkHttpClient\$Builder"
    }
}
