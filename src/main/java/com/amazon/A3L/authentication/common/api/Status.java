/*
 * An immutable pair: both values are set once in the constructor and read only through the two
 * getters.
 */
package com.amazon.A3L.authentication.common.api;

/** The status code and message that an APIException carries. */
public class Status {

    private final int statusCode;
    private final String statusMessage;

    public Status(int statusCode, String statusMessage) {
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }
}
