/*
 * Supplies google-auth credentials whose refresh gets a new access token from
 * FOSCredentialsHelper's task and waits for it. It then parses the JSON reply, stores the token
 * and its expiry in AuthStateManager, and returns them as an AccessToken.
 */
package com.amazon.A3L.authentication.api.client.extensions.fos.auth.oauth2;

import android.util.Log;

import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.auth.oauth2.AccessToken;
import com.google.auth.oauth2.GoogleCredentials;

import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

public class FOSCredentials extends GoogleCredentials {
    private final FOSCredentialsHelper fosCredentialsHelper;

    public FOSCredentials(FOSCredentialsHelper fosCredentialsHelper, AccessToken accessToken) {
        super(accessToken);
        this.fosCredentialsHelper = fosCredentialsHelper;
    }

    @Override
    public AccessToken refreshAccessToken() {
        Log.i("A3LAuthentication", "Call to refresh access token");
        Task<String> refreshTokenTask = fosCredentialsHelper.refreshToken();

        try {
            // Blocks the calling thread until the refresh task ends; a failed or interrupted task
            // becomes a RuntimeException.
            Tasks.await(refreshTokenTask);
        } catch (ExecutionException | InterruptedException exception) {
            Log.e("A3LAuthentication", "Exception encountered while refreshing token.");
            throw new RuntimeException(exception);
        }

        String result = refreshTokenTask.getResult();
        // Starts as an empty array so the finally block can still fill it when parsing fails
        // before assignment.
        char[] refreshedAccessToken = new char[]{};

        try {
            JSONObject refreshTokenJsonResponse = new JSONObject(result);

            refreshedAccessToken = refreshTokenJsonResponse.getString("access_token").toCharArray();
            int expiresIn = refreshTokenJsonResponse.getInt("expires_in");
            // The reply gives seconds, so 1000L makes milliseconds in long arithmetic: an
            // expires_in of 3600 gives now plus 3,600,000 ms.
            long accessTokenExpiresAt = System.currentTimeMillis() + (expiresIn * 1000L);
            AuthStateManager.updateAccessToken(refreshedAccessToken, accessTokenExpiresAt);

            return new AccessToken(String.valueOf(refreshedAccessToken),
                    new Date(accessTokenExpiresAt)
                    );
        } catch (JSONException e) {
            Log.e("A3lAuthentication", "Exception encountered while refreshing token.");
            throw new RuntimeException(e);
        } finally {
            // Clear the token characters from memory
            Arrays.fill(refreshedAccessToken, '0');
        }
    }
}
