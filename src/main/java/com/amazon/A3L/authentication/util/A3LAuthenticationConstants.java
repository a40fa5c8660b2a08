/*
 * Holds the fixed strings for the A3L authentication code: provider labels, key names for user
 * profile fields, tokens and scopes, the fixed parts of Google OAuth client IDs and redirect URIs,
 * and the name of a preferences store.
 */
package com.amazon.A3L.authentication.util;

public class A3LAuthenticationConstants {

    public final static String A3L_AUTHENTICATION = "A3L_Authentication";
    public final static String GOOGLE_SIGN_IN = "Google Sign In";
    public final static String APP_AUTH = "App Auth";

    // strings
    public static final String SCOPE_DELIMITER = " ";
    /**
     * Google OAuth client IDs end with this text, so it can be used to check or strip that ending.
     */
    public static final String CLIENT_ID_SUFFIX = ".apps.googleusercontent.com";
    /**
     * Google's installed-app redirect scheme is the reversed client ID, which begins with this
     * prefix; REDIRECT_URI_SUFFIX then supplies the path.
     */
    public static final String REDIRECT_URI_PREFIX = "com.googleusercontent.apps.";
    public static final String REDIRECT_URI_SUFFIX = ":/oauth2redirect";
    public static final String DISPLAY_NAME = "display_name";
    public static final String GIVEN_NAME = "given_name";
    public static final String FAMILY_NAME = "family_name";
    public static final String EMAIL = "email";
    public static final String SUB = "sub";
    public static final String PICTURE = "picture";
    public static final String ID_TOKEN = "id_token";
    public static final String GRANTED_SCOPES = "granted_scopes";
    public static final String REQUESTED_SCOPES = "requested_scopes";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String ACCESS_TOKEN = "access_token";
    /**
     * Holds the same words as AUTHORIZATION_CODE in snake_case rather than camelCase, so the two
     * are not interchangeable as keys.
     */
    public static final String AUTH_CODE = "authorization_code";
    /**
     * This is the Android account type that identifies Google accounts.
     */
    public static final String GOOGLE_ACCOUNT = "com.google";
    public static final String NAME = "name";
    public static final String REQUEST = "request";
    public static final String AUTHORIZATION_CODE = "authorizationCode";
    public static final String SCOPE = "scope";
    public static final String EMPTY_STRING = "";

    public static final String A3L_SECURED_PREFERENCES = "a3l_secured_preferences";

}
