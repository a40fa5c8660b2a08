package com.amazon.A3L.authentication.appauth;

import android.content.Intent;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.openid.appauth.AuthorizationService;

/**
 * Signs in through AppAuth's authorization request, and signs out or revokes the saved tokens.
 */
public class AppAuthSignInClientHelper {

    private final AuthorizationService authorizationService;

    public AppAuthSignInClientHelper(AuthorizationService authorizationService) {
        this.authorizationService = authorizationService;
    }

    /**
     * The service is handed to AuthStateManager again, since sign-out drops it there.
     */
    public Intent getSignInIntent() {
        AuthStateManager.setAuthorizationService(authorizationService);
        return authorizationService.getAuthorizationRequestIntent(
                AuthStateManager.getAuthorizationRequest());
    }

    public Task<Void> signOut() {
        AuthStateManager.removeSavedAuthData();
        return Tasks.forResult(null);
    }

    /**
     * Any status other than HTTP_OK fails the task with that code; a request that does not
     * finish in time fails it with NETWORK_ERROR.
     */
    public Task<Void> revokeAccess() {
        final ExecutorService revokeExecutor = Executors.newSingleThreadExecutor();
        final Future<Integer> revokeResponse = revokeExecutor.submit(new RevokeAccess());
        revokeExecutor.shutdown();
        try {
            final int statusCode =
                    revokeResponse.get(AuthenticationConstants.TIME_OUT, TimeUnit.MILLISECONDS);
            if (statusCode != AuthenticationConstants.HTTP_OK) {
                return Tasks.forException(new APIException(statusCode));
            }
        } catch (ExecutionException | InterruptedException | TimeoutException exception) {
            return Tasks.forException(
                    new APIException(A3LSignInStatusCodes.NETWORK_ERROR, exception));
        }
        AuthStateManager.removeSavedAuthData();
        return Tasks.forResult(null);
    }
}
