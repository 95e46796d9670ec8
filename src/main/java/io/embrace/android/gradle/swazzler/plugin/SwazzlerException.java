/*
 * Unchecked plugin exception whose constructors each forward to the matching RuntimeException
 * constructor, so callers need not declare it.
 */
package io.embrace.android.gradle.swazzler.plugin;

public class SwazzlerException extends RuntimeException {

    public SwazzlerException() {
    }

    public SwazzlerException(String message) {
        super(message);
    }

    public SwazzlerException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * Lets callers turn off suppression or stack trace capture.
     */
    public SwazzlerException(String message, Throwable cause, boolean enableSuppression, boolean writeableStackTrace) {
        super(message, cause, enableSuppression, writeableStackTrace);
    }

    public SwazzlerException(Throwable cause) {
        super(cause);
    }
}
