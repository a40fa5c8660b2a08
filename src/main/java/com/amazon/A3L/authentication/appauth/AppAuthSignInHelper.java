package com.amazon.A3L.authentication.appauth;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.tasks.Task;

import net.openid.appauth.AuthorizationService;

/**
 * Builds A3L sign-in clients and accounts on top of AppAuth.
 */
public class AppAuthSignInHelper {
    private final AppAuthSignInOptionsHelper appAuthSignInOptionsHelper;
    private final AppAuthHelper appAuthHelper;

    public AppAuthSignInHelper(
            AppAuthSignInOptionsHelper appAuthSignInOptionsHelper,
            AppAuthHelper appAuthHelper) {

        this.appAuthSignInOptionsHelper = appAuthSignInOptionsHelper;
        this.appAuthHelper = appAuthHelper;
    }

    /**
     * Serves both the Context and the Activity callers: AuthStateManager gets the context, its
     * encrypted preferences, the AuthorizationService and the request built from the options.
     */
    public A3LSignInClient getA3LSignInClient(
            @NonNull Context context, A3LSignInOptions a3LSignInOptions) {
        AuthStateManager.setContext(context);
        AuthStateManager.createEncryptedSharedPreferences(context);
        AuthorizationService authorizationService = appAuthHelper.fetchAuthorizationService(context);
        AuthStateManager.setAuthorizationService(authorizationService);
        AuthStateManager.setAuthorizationRequest(
                appAuthSignInOptionsHelper.fetchAuthorizationRequest(a3LSignInOptions));
        return new A3LSignInClient(new AppAuthSignInClientHelper(authorizationService));
    }

    /**
     * Failures come back through the returned task as APIException.
     */
    public Task<A3LSignInAccount> getSignedInAccountFromIntent(@NonNull Intent data) {
        return appAuthHelper.fetchA3LSignInAccountTask(data);
    }

    /**
     * The account and its tokens come back from the encrypted preferences.
     */
    public A3LSignInAccount getLastSignedInAccount() {
        return AuthStateManager.getLastSignedInAccount();
    }
}
