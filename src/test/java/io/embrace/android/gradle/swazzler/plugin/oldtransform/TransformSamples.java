package io.embrace.android.gradle.swazzler.plugin.oldtransform;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Small classes of the kinds the legacy Transform swazzles; each method keeps what its own body
 * received, so a test can see that the original code ran.
 */
public final class TransformSamples {

    public static class Click implements View.OnClickListener {
        public int clicks;

        @Override
        public void onClick(View view) {
            clicks++;
        }
    }

    public static class LongClick implements View.OnLongClickListener {
        @Override
        public boolean onLongClick(View view) {
            return true;
        }
    }

    public static class PageClient extends WebViewClient {
        public String startedUrl;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            startedUrl = url;
        }
    }

    /** Named in the test's classSkipList. */
    public static class Skipped implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        }
    }

    public static class Plain {
    }
}
