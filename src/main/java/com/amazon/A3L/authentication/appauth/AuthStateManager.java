/*
 * Keeps sign-in state in static fields shared by the whole process: the AppAuth AuthState, the
 * signed-in account, the refresh and access tokens with the access-token expiry, and an encrypted
 * SharedPreferences store. createEncryptedSharedPreferences has to succeed first; until then the
 * writers only log an error, the reader returns null and sign-out clears only the in-memory
 * references. setSignedInAccount persists the account together with whatever tokens the fields
 * hold, updateAccessToken rewrites just the access token and expiry, and getLastSignedInAccount
 * loads all four entries back. The update methods forward to the AuthState given to
 * setCurrentState, so that must be set before they are called.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * AuthStateManager holds the latest AuthState and persists the signed-in account and its
 * tokens in Encrypted SharedPreferences
 */
public class AuthStateManager {

    /**
     * Set through setContext; the methods in this class that need a Context take it as a parameter
     * instead of reading this field.
     */
    private static Context context;
    private static String appClientId;
    private static A3LSignInAccount a3LSignInAccount;
    private static AuthorizationRequest authorizationRequest;
    /**
     * Tokens are kept as char arrays so they can be overwritten in place, as resetRefreshToken
     * does; the getters and setters pass the same array reference, not a copy.
     */
    private static char[] refreshToken;
    private static char[] accessToken;
    /**
     * Boxed so it stays null until an expiry is loaded from the store or set.
     */
    private static Long accessTokenExpiresAt;
    private static AuthorizationService authorizationService;
    private static AuthState authState;
    /**
     * Null until createEncryptedSharedPreferences succeeds; each persistence method checks it
     * before use.
     */
    private static SharedPreferences sharedPreferences;

    /**
     * Sets the current AuthState.
     * @param currentState
     */
    public static void setCurrentState(AuthState currentState) {
        authState = currentState;
    }

    /**
     * Removes Auth Data when the user signs out of the client
     */
    public static void removeSavedAuthData() {
        // Only the service and account references are cleared here; the persisted account and
        // tokens are removed by editor.clear below.
        AuthStateManager.authorizationService = null;
        AuthStateManager.a3LSignInAccount = null;
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.clear();
            // commit writes synchronously, so the store is already empty when sign-out returns,
            // unlike the apply calls used elsewhere.
            editor.commit();
        }
    }

    /**
     * Obtain the current AuthState
     * @return current AuthState
     */
    public static AuthState getCurrentState() {
        return authState;
    }

    /**
     * Maintain the latest AuthState with the AuthorizationResponse and AuthorizationException
     * @param response
     * @param exception
     */
    public static void updateWithAuthResponse(AuthorizationResponse response, AuthorizationException exception) {
        // Dereferences authState directly, so setCurrentState must have supplied a non-null
        // AuthState or this throws NullPointerException.
        authState.update(response, exception);
    }

    /**
     * Maintain the latest AuthState with the TokenResponse and AuthorizationException
     * @param response
     * @param exception
     */
    public static void updateWithTokenResponse(TokenResponse response, AuthorizationException exception) {
        authState.update(response, exception);
    }

    /**
     * Maintain the latest AuthState with any exceptions during the fetching of Tokens
     * @param exception Exception while fetching tokens
     */
    public static void updateWithFutureTokenException(Exception exception) {
        // Any failure is wrapped as the general JSON deserialization error so AuthState records it
        // in its own AuthorizationException form.
        AuthorizationException authorizationException = AuthorizationException
                .fromTemplate(
                        AuthorizationException.GeneralErrors.JSON_DESERIALIZATION_ERROR,
                        exception);
        // The cast picks the TokenResponse overload of update; a bare null would be ambiguous
        // between the overloads.
        authState.update((TokenResponse)  null, authorizationException);
    }

    /**
     * Retrieve a signed in account, if persisted
     *
     * @return A3LSignInAccount object
     */
    public static A3LSignInAccount getLastSignedInAccount() {
        // Local variable shadows the field; the field is assigned only after the stored JSON
        // parses.
        A3LSignInAccount a3LSignInAccount = null;
        if (sharedPreferences != null) {
            String account = sharedPreferences.getString(
                    AuthenticationConstants.ACCOUNT, "");
            // The tokens and expiry are loaded into the static fields even when no account is
            // stored; a missing entry gives an empty char array.
            refreshToken = sharedPreferences.getString(
                    AuthenticationConstants.REFRESH_TOKEN, "").toCharArray();
            accessToken = sharedPreferences.getString(
                    AuthenticationConstants.ACCESS_TOKEN, "").toCharArray();
            String accessTokenExpiresAtString = sharedPreferences.getString(
                    AuthenticationConstants.EXPIRES_AT, "");
            // An absent expiry entry leaves the field with whatever value it already had.
            if (!accessTokenExpiresAtString.equals("")) {
                accessTokenExpiresAt = Long.parseLong(accessTokenExpiresAtString);
            }
            if (!account.isEmpty()) {
                try {
                    a3LSignInAccount = new A3LSignInAccount(new JSONObject(account));
                    AuthStateManager.a3LSignInAccount = a3LSignInAccount;
                } catch (JSONException e) {
                    // Malformed account JSON yields null, while the token fields loaded above keep
                    // their new values.
                    return null;
                }
            }
        }

        return a3LSignInAccount;
    }

    /**
     * Store the currently signed-in account information to the Encrypted SharedPreferences
     *
     * @param context
     * @param account
     */
    public static void setSignedInAccount(Context context , String account) {
        // The token entries are written from the current static fields, so the tokens and expiry
        // must be set before this call for the stored values to match the account.
        if (sharedPreferences != null) {
            Log.d("A3LAuthentication", "Updating shared preferences with current account.");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(AuthenticationConstants.ACCOUNT, account);
            editor.putString(AuthenticationConstants.REFRESH_TOKEN, String.valueOf(refreshToken));
            editor.putString(AuthenticationConstants.ACCESS_TOKEN, String.valueOf(accessToken));
            editor.putString(AuthenticationConstants.EXPIRES_AT, String.valueOf(accessTokenExpiresAt));
            // apply writes to disk in the background; reads through the same preferences see the
            // new values at once.
            editor.apply();
        } else {
            Log.e("A3LAuthentication", "Could not find shared preferences.");
        }

    }

    /**
     * Update the access token and its expiry after refreshing it.
     *
     * @param fetchedAccessToken
     * @param expiresAt
     */
    public static void updateAccessToken(char[] fetchedAccessToken, long expiresAt) {
        if (sharedPreferences != null) {
            Log.d("A3LAuthentication", "Updating shared preferences with access token.");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The caller's array is copied, so the caller may wipe its own.
            accessToken = fetchedAccessToken.clone();
            accessTokenExpiresAt = expiresAt;
            editor.putString(AuthenticationConstants.ACCESS_TOKEN, String.valueOf(accessToken));
            // Only the access token and expiry entries change; the stored account and refresh
            // token stay as they are.
            editor.putString(AuthenticationConstants.EXPIRES_AT, String.valueOf(accessTokenExpiresAt));
            editor.apply();
        } else {
            Log.e("A3LAuthentication", "Could not find shared preferences.");
        }

    }

    /**
     * Create a new EncryptedSharedPreferences instance
     *
     * @param context
     */
    public static void createEncryptedSharedPreferences(Context context) {
        try {
            // The master key is kept in the Android Keystore; keys are encrypted deterministically
            // with AES256-SIV so lookups by name still work, and values with AES256-GCM.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            sharedPreferences = EncryptedSharedPreferences.create(context,"a3l_secured_preferences",
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (IOException | GeneralSecurityException e) {
            // On failure sharedPreferences keeps its previous value, null on a first call, so
            // nothing is persisted and getLastSignedInAccount returns null.
            Log.w("A3L_Authentication", "Unable to create encrypted shared preferences." +
                    "User might be prompted to " +
                    "login everytime the app is opened anew");
        }
    }

    /**
     * Overwrites the characters of the refresh token
     */
    public static void resetRefreshToken() {
        // Overwrites the shared array in place, so any holder of the array from getRefreshToken
        // sees the zeroed characters; the stored preference entry is not changed.
        Arrays.fill(refreshToken, '0');
    }

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        AuthStateManager.context = context;
    }

    public static String getAppClientId() {
        return appClientId;
    }

    public static void setAppClientId(String appClientId) {
        AuthStateManager.appClientId = appClientId;
    }

    public static A3LSignInAccount getA3LSignInAccount() {
        return a3LSignInAccount;
    }

    public static void setA3LSignInAccount(A3LSignInAccount a3LSignInAccount) {
        AuthStateManager.a3LSignInAccount = a3LSignInAccount;
    }

    public static AuthorizationRequest getAuthorizationRequest() {
        return authorizationRequest;
    }

    public static void setAuthorizationRequest(AuthorizationRequest authorizationRequest) {
        AuthStateManager.authorizationRequest = authorizationRequest;
    }

    public static char[] getRefreshToken() {
        return refreshToken;
    }

    public static void setRefreshToken(char[] refreshToken) {
        // Stores the caller's array itself, so later changes the caller makes to it show through
        // getRefreshToken.
        AuthStateManager.refreshToken = refreshToken;
    }

    public static char[] getAccessToken() {
        return accessToken;
    }

    public static void setAccessToken(char[] accessToken) {
        AuthStateManager.accessToken = accessToken;
    }

    public static Long getAccessTokenExpiresAt() {
        return accessTokenExpiresAt;
    }

    public static void setAccessTokenExpiresAt(Long accessTokenExpiresAt) {
        AuthStateManager.accessTokenExpiresAt = accessTokenExpiresAt;
    }

    public static AuthorizationService getAuthorizationService() {
        return authorizationService;
    }

    public static void setAuthorizationService(AuthorizationService authorizationService) {
        AuthStateManager.authorizationService = authorizationService;
    }
}
