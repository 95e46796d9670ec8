/*
 * Holds the user-facing error texts, returning fixed ones directly and formatting the two that
 * embed values after checking their arguments with Commons Lang Validate.
 */
package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.Validate;

/**
 * Static class that exposes use by the plugin when displaying error messages.
 */
public final class PluginErrorMessages {
    //region Error messages
    static final String ERROR_NOT_SET_APP_ID = "The Acme App ID was not set. " +
        "Go to https://docs.acme.example/docs/android-integration-guide for instructions on how to set this value.";
    static final String ERROR_NOT_SET_API_TOKEN = "The Acme API token was not set. " +
        "Go to https://docs.acme.example/docs/android-integration-guide for instructions on how to set this value.";
    /**
     * The %s receives the app ID from getInvalidAppIdError.
     */
    static final String ERROR_INVALID_APP_ID = "The Acme App ID (%s) is invalid. " +
        "Go to https://docs.acme.example/docs/android-integration-guide for instructions on how to set this value.";
    /**
     * The first %s is the token and the second the app ID, so getInvalidApiTokenError passes them
     * in reverse of its parameter order.
     */
    static final String ERROR_INVALID_API_TOKEN =  "The Acme API token (%s) is invalid for the App ID (%s). " +
        "Please check https://dash.acme.example/settings/organization/api and verify that the API token displayed matches what was provided.";
    static final String ERROR_PROJECT_CLEAN_NEEDED = "Please run 'Build > Clean project' first to solve this.";

    /**
     * Every member is static, so instances are blocked.
     */
    private PluginErrorMessages() {}

    public static String getNotSetAppIdError() {
        return ERROR_NOT_SET_APP_ID;
    }

    public static String getNotSetApiTokenError() {
        return ERROR_NOT_SET_API_TOKEN;
    }

    public static String getInvalidAppIdError(final String appId) {
        // notNull throws NullPointerException with this text; an empty ID is accepted here.
        Validate.notNull(appId, "App ID is null.");
        return String.format(ERROR_INVALID_APP_ID, appId);
    }

    public static String getInvalidApiTokenError(final String appId, final String apiToken) {
        // notEmpty throws NullPointerException for null and IllegalArgumentException for an empty
        // string.
        Validate.notEmpty(appId, "App ID is null or blank.");
        Validate.notNull(apiToken, "API token is null.");
        return String.format(ERROR_INVALID_API_TOKEN, apiToken, appId);
    }

    public static String getProjectCleanNeeded() {
        return ERROR_PROJECT_CLEAN_NEEDED;
    }
}
