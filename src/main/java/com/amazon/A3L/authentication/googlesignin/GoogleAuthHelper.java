/*
 * Converts Google Play services sign-in results into the library's own types.
 * fetchA3LSignInAccountTask turns a pending GoogleSignInAccount task into an A3LSignInAccount
 * task. getA3LSignInAccount maps one account into a JSON object of profile fields, ID token and
 * space-joined scope lists, and A3LSignInAccount is built from that object. Conversion failures
 * and ApiException failures reach callers as APIException carrying a status code. The class holds
 * no state, and GoogleSignInHelper passes the same instance to each client helper it creates.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleAuthHelper {

    /**
     * Forwards to GoogleSignIn.getClient for a plain Context; GoogleSignInHelper calls this
     * overload or the Activity one below to match what its own caller passed.
     */
    public GoogleSignInClient fetchGoogleSignInClient(
            @NonNull Context context, GoogleSignInOptions googleSignInOptions) {
        return GoogleSignIn.getClient(context, googleSignInOptions);
    }

    public GoogleSignInClient fetchGoogleSignInClient(
            @NonNull Activity activity, GoogleSignInOptions googleSignInOptions) {
        return GoogleSignIn.getClient(activity, googleSignInOptions);
    }

    /**
     * Returns a new task that settles only when the given task completes, through the listener
     * below; if the source task never completes, neither does the returned one.
     */
    public Task<A3LSignInAccount> fetchA3LSignInAccountTask(Task<GoogleSignInAccount> task) {
        final TaskCompletionSource<A3LSignInAccount> taskCompletionSource =
                new TaskCompletionSource<>();
        task.addOnCompleteListener(
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        try {
                            // A failed source task takes this branch, so getResult further down is
                            // reached only when there is no exception.
                            if (task.getException() != null) {
                                // Only an exception whose exact class is ApiException is
                                // converted, keeping just its status code so the message comes
                                // from A3LSignInStatusCodes. A subclass of ApiException fails this
                                // equals test and goes to the else branch unchanged.
                                if (task.getException()
                                        .getClass()
                                        .equals(ApiException.class)) {
                                    taskCompletionSource.setException(
                                            new APIException(
                                                    ((ApiException)
                                                                    task.getException())
                                                            .getStatusCode()));
                                } else {
                                    taskCompletionSource.setException(task.getException());
                                }
                            } else {
                                // The task has no exception here, so the account is converted; a
                                // JSONException raised while building it is handled by the catch
                                // below.
                                A3LSignInAccount a3LSignInAccount =
                                        getA3LSignInAccount(
                                                task.getResult(ApiException.class));
                                taskCompletionSource.setResult(a3LSignInAccount);
                            }

                        } catch (ApiException apiException) {
                            // Handles an ApiException thrown by getResult, keeping both its status
                            // code and the original exception as the cause.
                            taskCompletionSource.setException(
                                    new APIException(
                                            apiException.getStatusCode(), apiException));
                        } catch (JSONException e) {
                            // Failures while building the account JSON are reported with status
                            // code INVALID_ACCOUNT.
                            taskCompletionSource.setException(
                                    new APIException(A3LSignInStatusCodes.INVALID_ACCOUNT, e));
                        }
                    }
                });
        return taskCompletionSource.getTask();
    }

    /**
     * Public so GoogleSignInHelper can convert the cached last-signed-in account without going
     * through a task. A null account fails on the first getter call in getSignedInAccountDetails.
     */
    public A3LSignInAccount getA3LSignInAccount(GoogleSignInAccount googleSignInAccount)
            throws JSONException {
        JSONObject signedInAccountDetailsJson =
                getSignedInAccountDetails(googleSignInAccount);
        return new A3LSignInAccount(signedInAccountDetailsJson);
    }

    /**
     * Keys use OpenID Connect claim names, with the account id stored as sub. Under Android's
     * org.json, putting a null value removes the key, so an account without, for example, a family
     * name has no family_name entry.
     */
    private JSONObject getSignedInAccountDetails(GoogleSignInAccount googleSignInAccount)
            throws JSONException {

        JSONObject signedInAccountDetailsJson = new JSONObject();
        signedInAccountDetailsJson.put(
                "display_name", googleSignInAccount.getDisplayName());
        signedInAccountDetailsJson.put(
                "given_name", googleSignInAccount.getGivenName());
        signedInAccountDetailsJson.put(
                "family_name", googleSignInAccount.getFamilyName());
        signedInAccountDetailsJson.put(
                "email", googleSignInAccount.getEmail());
        signedInAccountDetailsJson.put(
                "sub", googleSignInAccount.getId());
        signedInAccountDetailsJson.put(
                "picture", googleSignInAccount.getPhotoUrl());
        signedInAccountDetailsJson.put(
                "id_token", googleSignInAccount.getIdToken());

        // Scopes are stored as single space-separated strings rather than JSON arrays, so granted
        // scopes a and b become "a b".
        signedInAccountDetailsJson.put(
                "granted_scopes",
                fetchScopeStrings(googleSignInAccount.getGrantedScopes()));
        signedInAccountDetailsJson.put(
                "requested_scopes",
                fetchScopeStrings(googleSignInAccount.getRequestedScopes()));
        return signedInAccountDetailsJson;
    }

    /**
     * Joins each scope's string form with exactly one space and no leading or trailing space. The
     * builder is created on the first scope, and every later scope is preceded by a separator. For
     * a, b, c the result is "a b c"; an empty set leaves the builder null and yields the empty
     * string. Order follows the set's iteration order.
     */
    private String fetchScopeStrings(Set<Scope> scopes) {

        StringBuilder scopeStringBuilder = null;

        for (Scope scope : scopes) {
            if (scopeStringBuilder == null) {
                scopeStringBuilder = new StringBuilder();
            } else {
                scopeStringBuilder.append(" ");
            }

            scopeStringBuilder.append(scope.toString());
        }

        return scopeStringBuilder != null ? scopeStringBuilder.toString() : "";
    }
}
