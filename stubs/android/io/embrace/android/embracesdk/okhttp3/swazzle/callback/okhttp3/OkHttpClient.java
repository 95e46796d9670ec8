/*
 * Stand-in for the SDK's OkHttp hook that the instrumented OkHttpClient$Builder.build calls; it
 * only records each builder passed so tests can check it.
 */
package io.embrace.android.embracesdk.okhttp3.swazzle.callback.okhttp3;

import java.util.ArrayList;
import java.util.List;

public final class OkHttpClient {

    private OkHttpClient() {
    }

    public static final class Builder {
        public static final List<Object[]> CALLS = new ArrayList<>();

        private Builder() {
        }

        public static void _preBuild(okhttp3.OkHttpClient.Builder builder) {
            CALLS.add(new Object[]{builder});
        }

        /** Builders whose constructor ran the legacy Transform's post-body hook. */
        public static final List<Object[]> CONSTRUCTED = new ArrayList<>();

        public static void _constructorOnPostBody(okhttp3.OkHttpClient.Builder builder) {
            CONSTRUCTED.add(new Object[]{builder});
        }
    }
}
