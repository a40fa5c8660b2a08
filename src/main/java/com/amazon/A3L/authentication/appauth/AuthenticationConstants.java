/*
 * Shared constants: HTTP header names and media types, endpoint URLs for user info, token
 * revocation and token refresh, form field names and the separators used to build request bodies,
 * and the keys AuthStateManager uses for the account, tokens and expiry in its encrypted store.
 */
package com.amazon.A3L.authentication.appauth;

/**
 * <p>
 *     This class contains all the constants that are used while sending HTTP request headers.
 * </p>
 */
public class AuthenticationConstants {

    public static final String AUDIENCE = "audience";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String ACCESS_TOKEN = "access_token";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String URL_ENCODED = "application/x-www-form-urlencoded";
    public static final String POST_REQUEST = "POST";
    public static final String REQUEST_ACCEPT = "Accept";
    public static final String JSON_APPLICATION = "application/json";
    public static final String USER_INFO_URL = "https://openidconnect.googleapis.com/v1/userinfo";
    public static final String REVOKE_ACCESS_URL = "https://oauth2.googleapis.com/revoke";
    public static final String AUTHORIZATION = "Authorization";
    public static final String BEARER = "Bearer ";
    public static final String TOKEN = "token=";
    public static final int HTTP_OK = 200;
    public static final String STATE = "state";
    /**
     * ACCOUNT, REFRESH_TOKEN, ACCESS_TOKEN and EXPIRES_AT double as preference keys in
     * AuthStateManager, so changing their values makes data already stored unreachable.
     */
    public static final String ACCOUNT = "account";
    public static final long TIME_OUT = 2000;
    public static final String CLIENT_ID = "client_id";
    public static final String GRANT_TYPE = "grant_type";
    public static final String REFRESH_TOKEN_URL = "https://oauth2.googleapis.com/token";
    public static final String EXPIRES_AT = "expires_at";
    public static final String EXPIRES_IN = "expires_in";
    public static final String AND = "&";
    public static final String EQUALS = "=";
    public static final String OAUTH2 = "oauth2: ";
    public static final char SPACE = ' ';
    public static final String UTF8 = "UTF-8";
}
