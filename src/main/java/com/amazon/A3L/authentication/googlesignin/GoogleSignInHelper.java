/*
 * Assembles sign-in clients and reads back accounts. Options are translated by
 * GoogleSignInOptionsHelper, and a GoogleSignInClient is obtained through GoogleAuthHelper. That
 * client is then wrapped in GoogleSignInClientHelper and finally in A3LSignInClient. Accounts come
 * either asynchronously from the result Intent of the sign-in flow or synchronously from the
 * account Play services last cached. Both collaborators are supplied through the constructor.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.Task;

public class GoogleSignInHelper {
    private final GoogleAuthHelper googleAuthHelper;
    private final GoogleSignInOptionsHelper googleSignInOptionsHelper;

    public GoogleSignInHelper(
            GoogleAuthHelper googleAuthHelper,
            GoogleSignInOptionsHelper googleSignInOptionsHelper) {

        this.googleAuthHelper = googleAuthHelper;
        this.googleSignInOptionsHelper = googleSignInOptionsHelper;
    }

    /**
     * Each call builds fresh options and a fresh client with nothing cached, so changed options
     * take effect only for clients built afterwards.
     */
    public A3LSignInClient getA3LSignInClient(
            @NonNull Context context, A3LSignInOptions a3LSignInOptions) {
        GoogleSignInOptions googleSignInOptions =
                googleSignInOptionsHelper.fetchGoogleSignInOptions(a3LSignInOptions);
        GoogleSignInClient googleSignInClient =
                googleAuthHelper.fetchGoogleSignInClient(context, googleSignInOptions);
        GoogleSignInClientHelper googleSignInClientHelper =
                new GoogleSignInClientHelper(googleSignInClient, googleAuthHelper);
        return new A3LSignInClient(googleSignInClientHelper);
    }

    /**
     * Same chain as the Context overload, except that the Activity is handed to the Activity
     * overload of GoogleSignIn.getClient.
     */
    public A3LSignInClient getA3LSignInClient(
            @NonNull Activity activity, A3LSignInOptions a3LSignInOptions) {
        GoogleSignInOptions googleSignInOptions =
                googleSignInOptionsHelper.fetchGoogleSignInOptions(a3LSignInOptions);
        GoogleSignInClient googleSignInClient =
                googleAuthHelper.fetchGoogleSignInClient(activity, googleSignInOptions);
        GoogleSignInClientHelper googleSignInClientHelper =
                new GoogleSignInClientHelper(googleSignInClient, googleAuthHelper);
        return new A3LSignInClient(googleSignInClientHelper);
    }

    /**
     * Expects the Intent returned by the sign-in flow. Failures are reported through the returned
     * task, as set up in GoogleAuthHelper.fetchA3LSignInAccountTask, rather than thrown here.
     */
    public Task<A3LSignInAccount> getSignedInAccountFromIntent(@NonNull Intent data) {
        Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
        return googleAuthHelper.fetchA3LSignInAccountTask(task);
    }

    /**
     * Returns null both when no account is cached, because the null account fails during
     * conversion, and when conversion throws for any other reason, so callers cannot tell the two
     * cases apart.
     */
    public A3LSignInAccount getLastSignedInAccount(Context context) {
        try {
            GoogleSignInAccount googleSignInAccount =
                    GoogleSignIn.getLastSignedInAccount(context);
            return googleAuthHelper.getA3LSignInAccount(googleSignInAccount);
        } catch (Exception e) {
            return null;
        }
    }
}
