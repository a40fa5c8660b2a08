/*
 * Wraps one GoogleSignInClient and forwards sign-in intent creation, sign-out and access
 * revocation to it, returning the Play services results unchanged. GoogleSignInHelper creates one
 * of these for each A3LSignInClient it builds.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.tasks.Task;

public class GoogleSignInClientHelper {

    private final GoogleSignInClient googleSignInClient;
    private final GoogleAuthHelper googleAuthHelper;

    public GoogleSignInClientHelper(
            GoogleSignInClient googleSignInClient, GoogleAuthHelper googleAuthHelper) {
        this.googleSignInClient = googleSignInClient;
        this.googleAuthHelper = googleAuthHelper;
    }

    /**
     * The result Intent of this flow is what GoogleSignInHelper.getSignedInAccountFromIntent
     * converts into an account.
     */
    public Intent getSignInIntent() {
        return googleSignInClient.getSignInIntent();
    }

    public Task<Void> signOut() {
        return googleSignInClient.signOut();
    }

    public Task<Void> revokeAccess() {
        return googleSignInClient.revokeAccess();
    }

}
