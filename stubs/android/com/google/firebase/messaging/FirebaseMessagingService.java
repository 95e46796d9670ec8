/*
 * Stand-in for Firebase's FirebaseMessagingService (not served by Maven Central): just the
 * callback that apps override. As in the library, the base implementation does nothing.
 */
package com.google.firebase.messaging;

public class FirebaseMessagingService {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
