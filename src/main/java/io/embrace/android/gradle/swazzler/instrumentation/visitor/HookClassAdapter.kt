package io.embrace.android.gradle.swazzler.instrumentation.visitor

import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes

/**
 * Inserts, at the start of the method named [methodName] with [methodDescriptor], a static call of
 * [hookOwner].[hookName] passing the object references in local slots [hookArgs] in that order.
 * The original code then runs unchanged.
 */
abstract class HookClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    protected val logger: (() -> String) -> Unit,
    private val methodName: String,
    private val methodDescriptor: String,
    private val hookOwner: String,
    private val hookName: String,
    private val hookDescriptor: String,
    private val hookArgs: IntArray
) : ClassVisitor(api, nextClassVisitor) {

    protected var className: String? = null

    override fun visit(
        version: Int,
        access: Int,
        name: String?,
        signature: String?,
        superName: String?,
        interfaces: Array<out String>?
    ) {
        // This is the internal name, for example "okhttp3/OkHttpClient$Builder", and is used in
        // log messages.
        className = name
        super.visit(version, access, name, signature, superName, interfaces)
    }

    override fun visitMethod(
        access: Int,
        name: String?,
        descriptor: String?,
        signature: String?,
        exceptions: Array<out String>?
    ): MethodVisitor? {
        val methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions)
        // A null visitor means the next visitor dropped the method, so nothing is inserted. Both
        // name and descriptor must match, so overloads are left alone.
        if (methodVisitor == null || name != methodName || descriptor != methodDescriptor) {
            return methodVisitor
        }
        return object : MethodVisitor(api, methodVisitor) {
            override fun visitCode() {
                super.visitCode()
                // This comes after super.visitCode, so the call precedes every original
                // instruction. Each slot is loaded with ALOAD, so hookArgs must name reference
                // locals.
                hookArgs.forEach { visitVarInsn(Opcodes.ALOAD, it) }
                visitMethodInsn(Opcodes.INVOKESTATIC, hookOwner, hookName, hookDescriptor, false)
                logger { "Inserted call of $hookOwner.$hookName in $className.$name$descriptor" }
            }

            // The hook arguments are pushed on an empty stack.
            override fun visitMaxs(maxStack: Int, maxLocals: Int) {
                // For example, three hook arguments with an original maximum of 2 give 3.
                super.visitMaxs(maxOf(maxStack, hookArgs.size), maxLocals)
            }
        }
    }
}
