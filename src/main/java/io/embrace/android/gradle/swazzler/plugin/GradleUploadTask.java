/*
 * Abstract base for upload tasks: it holds the app ID, API token and optional symbol upload URL as
 * task inputs. executeUpload posts a subclass-built body to a URL through the injected OkHttp
 * client. The body of a 2xx response goes to the caller's UploadResponse.onResponse. A 403 throws
 * a TaskException, and every other failing status is reported through onError with a message.
 */
package io.embrace.android.gradle.swazzler.plugin;

import io.embrace.android.gradle.swazzler.Logger;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.Optional;

/**
 * Task that uploads data to the server.
 */
public abstract class GradleUploadTask extends GradleTask {
    public static final String KEY_APP_ID = "app";
    public static final String KEY_API_TOKEN = "token";
    public static final String KEY_BUILD_ID = "id";
    public static final String KEY_MAPPING_FILE = "file";
    /**
     * Every request from executeUpload carries the app ID in this header.
     */
    public static final String HEADER_APP_ID = "X-EM-AID";

    private static final Logger logger = Logger.newLogger(GradleUploadTask.class);

    private Property<String> appId = getObjects().property(String.class);
    private Property<String> apiToken = getObjects().property(String.class);

    private Property<String> urlSymbolUpload = getObjects().property(String.class);

    /**
     * appId must have a value, since get() on an empty Gradle Property throws before any request
     * is built.
     */
    protected void executeUpload(final String url, RequestBody requestBody, UploadResponse callback) throws IOException, TaskException {
        logger.debug("Preparing request for task to " + url);
        Request request = new Request.Builder()
            .url(url)
            .addHeader(HEADER_APP_ID, appId.get())
            .post(requestBody)
            .build();

        logger.debug("Executing HTTP call");
        // Try-with-resources closes the response on exit, so callbacks must read the body before
        // they return.
        try (Response response = getDependencyInjectionProvider().get().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful()) {
                int statusCode = response.code();
                logger.debug("Response was not successful, status " + response.code());
                // A 403 counts as a bad token and stops the task instead of reaching onError;
                // building that message needs apiToken set and appId non-empty.
                if (statusCode == 403) {
                    String authMsg = PluginErrorMessages.getInvalidApiTokenError(appId.get(), apiToken.get());
                    logger.error(authMsg);
                    throw new TaskException(authMsg);
                } else {
                    String errorMsg = String.format("Skipping upload since upload service returned status code: %d", statusCode);
                    // The body is appended only for 4xx and 5xx. For example, a 500 with body
                    // "oops" gives "...status code: 500 error: oops", while a 3xx gets only the
                    // status.
                    if (statusCode >= 400) {
                        ResponseBody body = response.body();
                        if (body != null) {
                            // string() reads the whole body into memory.
                            String responseMsg = body.string();
                            if (responseMsg != null) {
                                logger.debug("Response raw body: " + responseMsg);
                                errorMsg = String.format("%s error: %s", errorMsg, responseMsg);
                            }
                        }
                    }
                    callback.onError(errorMsg, statusCode);
                }
            } else {
                logger.debug("Response was successful, status " + response.code());
                // The body is closed with the response when the try block exits.
                callback.onResponse(response.body());
            }
        }
    }

    @Input
    public Property<String> getAppId() {
        return appId;
    }

    @Input
    public Property<String> getApiToken() {
        return apiToken;
    }

    @Input
    @Optional
    public Property<String> getUrlSymbolUpload() {
        return urlSymbolUpload;
    }

    /**
     * An IOException thrown by onResponse propagates out of executeUpload.
     */
    public interface UploadResponse {
        void onResponse(ResponseBody body) throws IOException;
        void onError(String errorMessage, int statusCode);
    }
}
