/*
 * Stand-in for Firebase's RemoteMessage (not served by Maven Central): only the type is needed.
 */
package com.google.firebase.messaging;

public final class RemoteMessage {
}
