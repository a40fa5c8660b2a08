/*
 * Carries a sign-in status code and message as a checked exception, keeping them in one Status
 * object that every constructor fills and the getters read back. When only a code is given, the
 * message is looked up from A3LSignInStatusCodes. The constructors that take a cause first
 * delegate to the matching code-only or code-and-message constructor and then attach the cause.
 */
package com.amazon.A3L.authentication.common.api;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;

/** Exception thrown through the API. Contains minimal common attributes required by callers */
public class APIException extends Exception {

    private final Status mStatus;

    public APIException(int statusCode, String message) {
        this.mStatus = new Status(statusCode, message);
    }

    public APIException(int statusCode) {
        this.mStatus =
                new Status(statusCode, A3LSignInStatusCodes.getStatusCodeString(statusCode));
    }

    public APIException(int statusCode, String message, Throwable e) {
        this(statusCode, message);
        this.initCause(e);
    }

    public APIException(int statusCode, Throwable e) {
        this(statusCode);
        this.initCause(e);
    }

    public String getStatusMessage() {
        return mStatus.getStatusMessage();
    }

    public int getStatusCode() {
        return mStatus.getStatusCode();
    }

    /**
     * The text is built from the fully qualified class name with the numeric code appended, so
     * code 7 gives the class name followed directly by 7; the status message is not part of it.
     */
    @Override
    public String getMessage() {
        StringBuilder message = new StringBuilder();
        message.append(this.getClass().getName()).append(mStatus.getStatusCode());
        return message.toString();
    }

    public APIException(Status status) {
        this.mStatus = status;
    }

    public Status getMStatus() {
        return mStatus;
    }
}
