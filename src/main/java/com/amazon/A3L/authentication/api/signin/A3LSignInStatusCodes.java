/*
 * Maps the sign-in status code constants to readable messages.
 */
package com.amazon.A3L.authentication.api.signin;

public class A3LSignInStatusCodes {

    public static final int INVALID_ACCOUNT = 5;
    public static final int NETWORK_ERROR = 7;
    public static final int INTERNAL_ERROR = 8;
    public static final int SIGN_IN_CANCELLED = 12501;

    public static String getStatusCodeString(int statusCode) {
        switch(statusCode) {
            case INVALID_ACCOUNT:
                return "Invalid Account";
            case NETWORK_ERROR:
                return "Network Error";
            case INTERNAL_ERROR:
                return "Internal Error";
            case SIGN_IN_CANCELLED:
                return "Sign in action cancelled";
            default:
                // Any other code, such as 3, gives "Unknown status code: 3".
                return "Unknown status code: " + statusCode;
        }
    }
}
