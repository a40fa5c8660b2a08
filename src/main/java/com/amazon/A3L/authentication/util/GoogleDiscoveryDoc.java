/*
 * Builds, once at class load, a fixed JSON object that describes Google's OAuth 2.0 and OpenID
 * Connect endpoints and capabilities, so the data is available without fetching a discovery
 * document over the network. Static initializers run in textual order: the first block fills the
 * capability lists, then the JSONObject fields are created, then the second block copies the lists
 * into SUB_DISCOVERY_DOC and wraps it in DISCOVER_DOC. DISCOVER_DOC is the only public member, and
 * it exposes the authorization and token endpoints at its top level as well as the full nested
 * document under "discoveryDoc". JSON errors are logged rather than thrown, so the class still
 * loads even if an object ends up only partly filled.
 */
package com.amazon.A3L.authentication.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GoogleDiscoveryDoc {

    /**
     * AUTHORIZATION_ENDPOINT and TOKEN_ENDPOINT are each written twice: once under camelCase keys
     * at the top level and once under snake_case keys inside the nested document.
     */
    private static final String AUTHORIZATION_ENDPOINT = "https://accounts.google.com/o/oauth2/v2/auth";
    private static final String TOKEN_ENDPOINT = "https://oauth2.googleapis.com/token";
    private static final String ISSUER = "https://accounts.google.com";
    private static final String DEVICE_AUTH_ENDPOINT = "https://oauth2.googleapis.com/device/code";
    private static final String USER_INFO_ENDPOINT = "https://openidconnect.googleapis.com/v1/userinfo";
    private static final String REVOCATION_ENDPOINT = "https://oauth2.googleapis.com/revoke";
    private static final String JWKS_URI = "https://www.googleapis.com/oauth2/v3/certs";

    /**
     * These snake_case names follow the field names of OpenID Connect Discovery metadata, so the
     * nested object reads like a standard provider configuration.
     */
    private static final String ISSUER_KEY = "issuer";
    private static final String AUTH_ENDPOINT_KEY = "authorization_endpoint";
    private static final String DEVICE_AUTH_ENDPOINT_KEY = "device_authorization_endpoint";
    private static final String TOKEN_ENDPOINT_KEY = "token_endpoint";
    private static final String USER_INFO_ENDPOINT_KEY = "userinfo_endpoint";
    private static final String REVOCATION_ENDPOINT_KEY = "revocation_endpoint";
    private static final String JWKS_URI_KEY = "jwks_uri";
    private static final String RESPONSE_TYPES_SUPPORTED_KEY = "response_types_supported";
    private static final String SUBJECT_TYPES_SUPPORTED_KEY = "subject_types_supported";
    private static final String ALG_VALUES_SUPPORTED_KEY = "id_token_signing_alg_values_supported";
    private static final String SCOPES_SUPPORTED_KEY = "scopes_supported";
    private static final String TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY = "token_endpoint_auth_methods_supported";
    private static final String CLAIMS_SUPPORTED_KEY = "claims_supported";
    private static final String CODE_CHALLENGE_METHODS_SUPPORTED_KEY = "code_challenge_methods_supported";
    private static final String GRANT_TYPE_SUPPORTED_KEY = "grant_types_supported";

    /**
     * The outer object uses these camelCase keys, and DISCOVERY_DOC_KEY is the key under which it
     * stores the nested object.
     */
    private static final String AUTH_ENDPOINT_KEY_PRE = "authorizationEndpoint";
    private static final String TOKEN_ENDPOINT_KEY_PRE = "tokenEndpoint";
    private static final String DISCOVERY_DOC_KEY = "discoveryDoc";

    /**
     * These lists only feed the JSONArrays built in the second static block, which depends on the
     * first block having filled them already.
     */
    private static final List<String> RESPONSE_TYPES_SUPPORTED = new ArrayList<>();
    private static final List<String> SUBJECT_TYPES_SUPPORTED = new ArrayList<>();
    private static final List<String> ALG_VALUES_SUPPORTED = new ArrayList<>();
    private static final List<String> SCOPES_SUPPORTED = new ArrayList<>();
    private static final List<String> TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED = new ArrayList<>();
    private static final List<String> CLAIMS_SUPPORTED = new ArrayList<>();
    private static final List<String> CODE_CHALLENGE_METHODS_SUPPORTED = new ArrayList<>();
    private static final List<String> GRANT_TYPES_SUPPORTED = new ArrayList<>();

    static {
        // string array for response type
        RESPONSE_TYPES_SUPPORTED.add("code");
        // Each space-separated combination is stored as its own whole string, so the list has 8
        // entries; a caller checking a combined response type must match the full string, such as
        // "code id_token".
        RESPONSE_TYPES_SUPPORTED.add("token");
        RESPONSE_TYPES_SUPPORTED.add("id_token");
        RESPONSE_TYPES_SUPPORTED.add("code token");
        RESPONSE_TYPES_SUPPORTED.add("code id_token");
        RESPONSE_TYPES_SUPPORTED.add("token id_token");
        RESPONSE_TYPES_SUPPORTED.add("code token id_token");
        RESPONSE_TYPES_SUPPORTED.add("none");

        SUBJECT_TYPES_SUPPORTED.add("public");

        ALG_VALUES_SUPPORTED.add("RS256");

        SCOPES_SUPPORTED.add("openid");
        SCOPES_SUPPORTED.add("email");
        SCOPES_SUPPORTED.add("profile");

        TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED.add("client_secret_post");
        TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED.add("client_secret_basic");

        CLAIMS_SUPPORTED.add("aud");
        CLAIMS_SUPPORTED.add("email");
        CLAIMS_SUPPORTED.add("email_verified");
        CLAIMS_SUPPORTED.add("exp");
        CLAIMS_SUPPORTED.add("family_name");
        CLAIMS_SUPPORTED.add("given_name");
        CLAIMS_SUPPORTED.add("iat");
        CLAIMS_SUPPORTED.add("iss");
        CLAIMS_SUPPORTED.add("locale");
        CLAIMS_SUPPORTED.add("name");
        CLAIMS_SUPPORTED.add("picture");
        CLAIMS_SUPPORTED.add("sub");

        // These are the PKCE code challenge methods: "plain" sends the verifier unchanged, and
        // "S256" sends its SHA-256 hash.
        CODE_CHALLENGE_METHODS_SUPPORTED.add("plain");
        CODE_CHALLENGE_METHODS_SUPPORTED.add("S256");

        GRANT_TYPES_SUPPORTED.add("authorization_code");
        GRANT_TYPES_SUPPORTED.add("refresh_token");
        // The two URN entries name the device authorization grant and the JWT bearer grant,
        // alongside the plain authorization_code and refresh_token grants.
        GRANT_TYPES_SUPPORTED.add("urn:ietf:params:oauth:grant-type:device_code");
        GRANT_TYPES_SUPPORTED.add("urn:ietf:params:oauth:grant-type:jwt-bearer");
    }

    /**
     * Both objects must stay declared above the static block that fills them, because that block
     * refers to them by name and would otherwise be an illegal forward reference.
     */
    public static final JSONObject DISCOVER_DOC = new JSONObject();
    /**
     * This object is private and can only be reached through DISCOVER_DOC under the "discoveryDoc"
     * key.
     */
    private static final JSONObject SUB_DISCOVERY_DOC = new JSONObject();

    static {
        // create subkey first

        try {
            // Keys are non-null constants and values are strings or arrays, so these puts are not
            // expected to throw.
            SUB_DISCOVERY_DOC.put(ISSUER_KEY, ISSUER);
            SUB_DISCOVERY_DOC.put(AUTH_ENDPOINT_KEY, AUTHORIZATION_ENDPOINT);
            SUB_DISCOVERY_DOC.put(DEVICE_AUTH_ENDPOINT_KEY, DEVICE_AUTH_ENDPOINT);
            SUB_DISCOVERY_DOC.put(TOKEN_ENDPOINT_KEY, TOKEN_ENDPOINT);
            SUB_DISCOVERY_DOC.put(USER_INFO_ENDPOINT_KEY, USER_INFO_ENDPOINT);
            SUB_DISCOVERY_DOC.put(REVOCATION_ENDPOINT_KEY, REVOCATION_ENDPOINT);
            SUB_DISCOVERY_DOC.put(JWKS_URI_KEY, JWKS_URI);
            // Each JSONArray is built from the list's entries at this moment, so an entry added to
            // a list after class load would not appear in the document.
            SUB_DISCOVERY_DOC.put(RESPONSE_TYPES_SUPPORTED_KEY, new JSONArray(RESPONSE_TYPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(SUBJECT_TYPES_SUPPORTED_KEY, new JSONArray(SUBJECT_TYPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(ALG_VALUES_SUPPORTED_KEY, new JSONArray(ALG_VALUES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(SCOPES_SUPPORTED_KEY, new JSONArray(SCOPES_SUPPORTED));
            SUB_DISCOVERY_DOC.put(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED_KEY, new JSONArray(TOKEN_ENDPOINT_AUTH_METHODS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(CLAIMS_SUPPORTED_KEY, new JSONArray(CLAIMS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(CODE_CHALLENGE_METHODS_SUPPORTED_KEY, new JSONArray(CODE_CHALLENGE_METHODS_SUPPORTED));
            SUB_DISCOVERY_DOC.put(GRANT_TYPE_SUPPORTED_KEY, new JSONArray(GRANT_TYPES_SUPPORTED));
        } catch (JSONException e) {
            // If a put throws, the puts after it are skipped and the nested object keeps only the
            // keys added before the failure.
            Log.w("A3LAuth", e.getMessage());
        }

        // create DISCOVER_DOC
        try {
            DISCOVER_DOC.put(AUTH_ENDPOINT_KEY_PRE, AUTHORIZATION_ENDPOINT);
            DISCOVER_DOC.put(TOKEN_ENDPOINT_KEY_PRE, TOKEN_ENDPOINT);
            // The nested object is stored as it stands, so it has to be fully built before this
            // point; that is why its block comes first.
            DISCOVER_DOC.put(DISCOVERY_DOC_KEY, SUB_DISCOVERY_DOC);
        } catch (JSONException e) {
            // A failure here leaves DISCOVER_DOC without the keys that follow it; for example, if
            // only this third put failed, the endpoints would be present but "discoveryDoc" would
            // be missing.
            Log.w("A3LAuth", e.getMessage());
        }

    }

}
