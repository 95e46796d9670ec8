/*
 * Instruments Firebase messaging services. accept selects classes that have
 * FirebaseMessagingService among their superclasses. The inherited HookClassAdapter logic then
 * prepends the static hook call to onMessageReceived, passing local slot 1, which in this instance
 * method is the RemoteMessage parameter.
 */
package io.embrace.android.gradle.swazzler.instrumentation.visitor

import com.android.build.api.instrumentation.ClassContext
import org.objectweb.asm.ClassVisitor

/**
 * Calls FirebaseSwazzledHooks._onMessageReceived(remoteMessage) at the start of onMessageReceived
 * in subclasses of FirebaseMessagingService.
 */
class FirebaseMessagingServiceClassAdapter(
    api: Int,
    nextClassVisitor: ClassVisitor,
    logger: (() -> String) -> Unit
) : HookClassAdapter(
    api,
    nextClassVisitor,
    logger,
    "onMessageReceived",
    "(Lcom/google/firebase/messaging/RemoteMessage;)V",
    "io/embrace/android/embracesdk/fcm/swazzle/callback/com/android/fcm/FirebaseSwazzledHooks",
    "_onMessageReceived",
    "(Lcom/google/firebase/messaging/RemoteMessage;)V",
    intArrayOf(1)
) {
    companion object {
        /**
         * The check matches anywhere in the superclass list, not only the direct parent.
         */
        fun accept(classContext: ClassContext): Boolean =
            classContext.currentClassData.superClasses.contains(
                "com.google.firebase.messaging.FirebaseMessagingService"
            )
    }
}
