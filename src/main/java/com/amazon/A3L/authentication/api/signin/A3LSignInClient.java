/*
 * Wraps exactly one of two sign-in back ends and forwards each call to it. Each constructor stores
 * its helper and sets the other to null. Each method checks the Google helper first, then the
 * AppAuth helper, and returns null only when neither is set.
 */
package com.amazon.A3L.authentication.api.signin;

import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.appauth.AppAuthSignInClientHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInClientHelper;
import com.google.android.gms.tasks.Task;

public class A3LSignInClient {

    private final GoogleSignInClientHelper googleSignInClientHelper;
    private final AppAuthSignInClientHelper appAuthSignInClientHelper;

    public A3LSignInClient(@NonNull GoogleSignInClientHelper googleSignInClientHelper) {
        this.googleSignInClientHelper = googleSignInClientHelper;
        this.appAuthSignInClientHelper = null;
    }

    public A3LSignInClient(@NonNull AppAuthSignInClientHelper appAuthSignInClientHelper) {
        this.appAuthSignInClientHelper= appAuthSignInClientHelper;
        this.googleSignInClientHelper = null;
    }
    /**
     * @return the SignIn Intent
     */
    public Intent getSignInIntent() {
        if (googleSignInClientHelper != null) {
            return googleSignInClientHelper.getSignInIntent();
        } else if (appAuthSignInClientHelper != null) {
            return appAuthSignInClientHelper.getSignInIntent();
        }
        return null;
    }

    /**
     * Clear user info and current authentication status.
     */
    public Task<Void> signOut() {
        if (googleSignInClientHelper != null) {
            return googleSignInClientHelper.signOut();
        } else if (appAuthSignInClientHelper != null) {
            return appAuthSignInClientHelper.signOut();
        }
        return null;
    }

    /**
     * Revoke Access granted during the Sign In.
     */
    public Task<Void> revokeAccess() {
        if (googleSignInClientHelper != null) {
            return googleSignInClientHelper.revokeAccess();
        } else if (appAuthSignInClientHelper != null) {
            return appAuthSignInClientHelper.revokeAccess();
        }
        return null;
    }
}
