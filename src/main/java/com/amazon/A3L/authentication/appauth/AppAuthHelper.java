/*
 * Finishes a sign-in from the result intent the browser returns. The intent is read as an AppAuth
 * authorization response or error, the code is exchanged for tokens, the profile is fetched with
 * the new access token, and an A3LSignInAccount is built from the profile, the token response and
 * the requested scopes. The work runs on single-thread executors and reports through a Task, and
 * the token wait needs the caller's main looper to keep running. On success the tokens, expiry and
 * account go into AuthStateManager's shared state and the account JSON is saved for later
 * processes; failures become APIException with a sign-in status code.
 */
package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.util.A3LAuthenticationConstants;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns AppAuth authorization results into A3L accounts and A3L errors.
 */
public class AppAuthHelper {

    /**
     * A new service is made on each call; AppAuthSignInHelper hands it to AuthStateManager, and
     * the token exchange below takes it from there.
     */
    public AuthorizationService fetchAuthorizationService(@NonNull Context context) {
        return new AuthorizationService(context);
    }

    /**
     * The returned task completes on a background thread, after the code exchange and the
     * profile request, with either an A3L account or an APIException.
     */
    public Task<A3LSignInAccount> fetchA3LSignInAccountTask(@NonNull Intent data) {
        // Only the worker thread settles this source, while the caller already holds its task.
        final TaskCompletionSource<A3LSignInAccount> taskCompletionSource =
                new TaskCompletionSource<>();
        final ExecutorService signInExecutor = Executors.newSingleThreadExecutor();
        signInExecutor.execute(() -> {
            try {
                taskCompletionSource.setResult(getA3LSignInAccount(data));
            } catch (APIException apiException) {
                taskCompletionSource.setException(apiException);
            }
        });
        // shutdown lets the one queued job finish and then ends the thread, so no executor thread
        // outlives the sign-in; tests check for leftover pool threads.
        signInExecutor.shutdown();
        return taskCompletionSource.getTask();
    }

    private A3LSignInAccount getA3LSignInAccount(Intent data) throws APIException {
        // A null response means the intent carries an error, as on a cancelled flow, which maps to
        // SIGN_IN_CANCELLED; if the intent has no error either, exception is null and
        // getStatusCode gives INTERNAL_ERROR.
        final AuthorizationResponse authorizationResponse = AuthorizationResponse.fromIntent(data);
        if (authorizationResponse == null) {
            final AuthorizationException exception = AuthorizationException.fromIntent(data);
            throw new APIException(getStatusCode(exception), exception);
        }
        // The response is recorded on the shared auth state before the exchange, which builds its
        // request from this same response.
        AuthStateManager.updateWithAuthResponse(authorizationResponse, null);
        final TokenResponse tokenResponse = exchangeAuthorizationCode(authorizationResponse);

        // The profile request runs on its own executor and is bounded by TIME_OUT milliseconds; a
        // timeout or a failed fetch ends as NETWORK_ERROR.
        final ExecutorService userInfoExecutor = Executors.newSingleThreadExecutor();
        final Future<String> userInfo = userInfoExecutor.submit(
                new UserInfoFetcher(tokenResponse.accessToken.toCharArray()));
        userInfoExecutor.shutdown();
        try {
            // A profile that is not JSON, or account JSON that lacks a field the account requires,
            // throws JSONException here and ends as INVALID_ACCOUNT.
            final JSONObject signedInAccountDetailsJson = getSignedInAccountDetails(
                    new JSONObject(userInfo.get(AuthenticationConstants.TIME_OUT, TimeUnit.MILLISECONDS)),
                    tokenResponse, authorizationResponse.request.scope);
            final A3LSignInAccount a3LSignInAccount = new A3LSignInAccount(signedInAccountDetailsJson);

            // Tokens and account are stored only once the account has been built, so a rejected
            // profile saves neither.
            AuthStateManager.setRefreshToken(tokenResponse.refreshToken.toCharArray());
            AuthStateManager.setAccessToken(tokenResponse.accessToken.toCharArray());
            AuthStateManager.setAccessTokenExpiresAt(tokenResponse.accessTokenExpirationTime);
            AuthStateManager.setA3LSignInAccount(a3LSignInAccount);
            // The JSON is saved rather than the object, so getLastSignedInAccount can rebuild the
            // account in a later process.
            AuthStateManager.setSignedInAccount(
                    AuthStateManager.getContext(), signedInAccountDetailsJson.toString());
            return a3LSignInAccount;
        } catch (ExecutionException | InterruptedException | TimeoutException exception) {
            throw new APIException(A3LSignInStatusCodes.NETWORK_ERROR, exception);
        } catch (JSONException exception) {
            // A profile from which no account can be built, as in the Google twin.
            throw new APIException(A3LSignInStatusCodes.INVALID_ACCOUNT, exception);
        }
    }

    /**
     * Waits for AppAuth's token request, whose answer arrives on the main thread, so this must
     * not run there.
     */
    private TokenResponse exchangeAuthorizationCode(AuthorizationResponse authorizationResponse)
            throws APIException {
        // The callback settles the task with the response, or with AppAuth's exception when there
        // is no response; Tasks.await below reads the outcome.
        final TaskCompletionSource<TokenResponse> tokenTaskCompletionSource =
                new TaskCompletionSource<>();
        AuthStateManager.getAuthorizationService().performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                (tokenResponse, exception) -> {
                    if (tokenResponse != null) {
                        tokenTaskCompletionSource.setResult(tokenResponse);
                    } else {
                        tokenTaskCompletionSource.setException(exception);
                    }
                });
        try {
            // Tasks.await blocks this worker thread; a refused exchange throws ExecutionException
            // whose cause is AppAuth's error, so a reused code, for example, ends as
            // INTERNAL_ERROR.
            final TokenResponse tokenResponse = Tasks.await(tokenTaskCompletionSource.getTask());
            AuthStateManager.updateWithTokenResponse(tokenResponse, null);
            return tokenResponse;
        } catch (ExecutionException | InterruptedException exception) {
            // The failure is recorded on the shared auth state before it is reported.
            AuthStateManager.updateWithFutureTokenException(exception);
            throw new APIException(getStatusCode(exception.getCause()), exception);
        }
    }

    /**
     * Missing profile fields are left out, since JSONObject.put with a null value removes the key.
     */
    private JSONObject getSignedInAccountDetails(
            JSONObject profile, TokenResponse tokenResponse, String requestedScopes)
            throws JSONException {
        // The DISPLAY_NAME key takes the profile's NAME value, while the five other profile keys
        // are copied under their own names; a profile without a picture therefore yields JSON with
        // no picture key.
        final JSONObject signedInAccountDetailsJson = new JSONObject();
        signedInAccountDetailsJson.put(
                A3LAuthenticationConstants.DISPLAY_NAME, profile.opt(A3LAuthenticationConstants.NAME));
        for (String key : new String[] {
                A3LAuthenticationConstants.GIVEN_NAME, A3LAuthenticationConstants.FAMILY_NAME,
                A3LAuthenticationConstants.EMAIL, A3LAuthenticationConstants.SUB,
                A3LAuthenticationConstants.PICTURE}) {
            signedInAccountDetailsJson.put(key, profile.opt(key));
        }
        // Granted scopes come from the token response and requested scopes from the authorization
        // request, so the account can tell the two apart; a null id token or scope also leaves its
        // key out.
        signedInAccountDetailsJson.put(A3LAuthenticationConstants.ID_TOKEN, tokenResponse.idToken);
        signedInAccountDetailsJson.put(A3LAuthenticationConstants.GRANTED_SCOPES, tokenResponse.scope);
        signedInAccountDetailsJson.put(A3LAuthenticationConstants.REQUESTED_SCOPES, requestedScopes);
        return signedInAccountDetailsJson;
    }

    /**
     * Matched with AppAuth's equals against its predefined errors; any other error, including
     * null, gives INTERNAL_ERROR.
     */
    private static int getStatusCode(Throwable exception) {
        if (AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.equals(exception)) {
            return A3LSignInStatusCodes.SIGN_IN_CANCELLED;
        } else if (AuthorizationException.GeneralErrors.NETWORK_ERROR.equals(exception)) {
            return A3LSignInStatusCodes.NETWORK_ERROR;
        }
        return A3LSignInStatusCodes.INTERNAL_ERROR;
    }
}
