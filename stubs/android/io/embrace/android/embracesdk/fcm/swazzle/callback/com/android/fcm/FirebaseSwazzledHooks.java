/*
 * Stand-in for the SDK's FCM hook that instrumented onMessageReceived methods call; it only
 * records each message passed so tests can check it.
 */
package io.embrace.android.embracesdk.fcm.swazzle.callback.com.android.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.List;

public final class FirebaseSwazzledHooks {
    public static final List<Object[]> CALLS = new ArrayList<>();

    private FirebaseSwazzledHooks() {
    }

    public static void _onMessageReceived(RemoteMessage remoteMessage) {
        CALLS.add(new Object[]{remoteMessage});
    }
}
