/*
 * Stand-in for the SDK's WebViewClient hook that instrumented onPageStarted methods call; it only
 * records each call (its arguments, in order) so tests can check them.
 */
package io.embrace.android.embracesdk;

import android.graphics.Bitmap;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class WebViewClientSwazzledHooks {
    public static final List<Object[]> CALLS = new ArrayList<>();

    private WebViewClientSwazzledHooks() {
    }

    public static void _preOnPageStarted(WebView view, String url, Bitmap favicon) {
        CALLS.add(new Object[]{view, url, favicon});
    }
}
