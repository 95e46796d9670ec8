package io.embrace.android.gradle.swazzler.instrumentation;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Small classes of the kinds the ASM adapters and the legacy Transform instrument; each method keeps
 * what its own body received, so a test can see that the original code ran.
 */
public final class InstrumentationSamples {

    public static class Click implements View.OnClickListener {
        public View clicked;

        @Override
        public void onClick(View view) {
            clicked = view;
        }
    }

    public static class LongClick implements View.OnLongClickListener {
        public View clicked;

        @Override
        public boolean onLongClick(View view) {
            clicked = view;
            return true;
        }
    }

    /**
     * WebViewClient's constructor throws in the android.jar stubs, so tests allocate this one
     * without running a constructor.
     */
    public static class PageClient extends WebViewClient {
        public String startedUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            startedUrl = url;
        }
    }

    public static class MessagingService extends FirebaseMessagingService {
        public RemoteMessage received;

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            received = remoteMessage;
        }
    }

    /** Named in the legacy Transform test's classSkipList. */
    public static class Skipped implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    public static class Plain {
    }
}
