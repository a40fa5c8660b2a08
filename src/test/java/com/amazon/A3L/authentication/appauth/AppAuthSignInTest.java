/*
 * Runs the AppAuth sign-in path end to end on a device without Play services. It covers service
 * selection, the discovery configuration from init, how options reach the authorization URL,
 * account building, restoring the last account, sign-out and revocation. It also checks the
 * failure codes for a cancel, a reused code and a repeated revoke. Each test starts from the base
 * class's fresh device and init, and waits on tasks with complete so the main looper can deliver
 * AppAuth's callbacks.
 */
package com.amazon.A3L.authentication.appauth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.AppAuthTestBase;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.common.api.Scope;
import com.google.android.gms.tasks.Task;

import device.Browser;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import net.openid.appauth.AuthorizationServiceDiscovery;

import org.junit.Test;

public class AppAuthSignInTest extends AppAuthTestBase {

    @Test
    public void withoutPlayServicesTheServiceIsAppAuth() {
        // With Play services absent the library chooses AppAuth, reported under this name.
        assertEquals("App Auth", A3LAuth.getCurrentService(context));
    }

    @Test
    public void initConfiguresAppAuthWithGooglesDiscoveryDocument() {
        // init loads Google's discovery document, which must offer the code response type and the
        // refresh_token grant that sign-in and token refresh use.
        AuthorizationServiceDiscovery discovery =
                AuthStateManager.getCurrentState().getAuthorizationServiceConfiguration().discoveryDoc;

        assertEquals("https://accounts.google.com", discovery.getIssuer());
        assertTrue(discovery.getResponseTypesSupported().contains("code"));
        assertTrue(discovery.getGrantTypesSupported().contains("refresh_token"));
    }

    @Test
    public void optionsReachTheAuthorizationRequest() {
        A3LSignInOptions options = new A3LSignInOptions.Builder().requestEmail()
                .setAccountName("john.roe@example.com").setHostedDomain("example.com").build();
        Intent signInIntent = A3LSignIn.getClient(context, options).getSignInIntent();

        // The sign-in intent carries the browser intent under the authIntent extra, and that
        // intent's data is the full authorization URL.
        Uri request = ((Intent) signInIntent.getParcelableExtra("authIntent")).getData();
        assertEquals("accounts.google.com", request.getHost());
        // The client id from init gets CLIENT_ID_SUFFIX appended, and the redirect URI is built
        // from the prefix, the id and the suffix, so 1234-abc yields the two values asserted here.
        assertEquals("1234-abc.apps.googleusercontent.com", request.getQueryParameter("client_id"));
        assertEquals("com.googleusercontent.apps.1234-abc:/oauth2redirect",
                request.getQueryParameter("redirect_uri"));
        assertEquals("code", request.getQueryParameter("response_type"));
        // Only email was requested, so the scope is openid followed by email.
        assertEquals("openid email", request.getQueryParameter("scope"));
        assertEquals("john.roe@example.com", request.getQueryParameter("login_hint"));
        assertEquals("example.com", request.getQueryParameter("hd"));
    }

    @Test
    public void signInBuildsTheAccountFromTheServersAnswers() throws Exception {
        // The snapshot lets assertNoExecutorThreadLeft show that both the sign-in and the profile
        // executors were shut down.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        A3LSignInAccount account = signIn(A3LSignIn.getClient(context, emailAndProfile())).getResult();

        assertNoExecutorThreadLeft(before);

        assertEquals(USER, account.getEmail());
        assertEquals("Jane Doe", account.getDisplayName());
        assertEquals("Jane", account.getGivenName());
        assertEquals("Doe", account.getFamilyName());
        // The server's picture URL ends with the user's id, which the account returns from getId.
        assertTrue(account.getPhotoUrl().toString().endsWith(account.getId()));
        // An ID token is a JWT of three dot-separated parts.
        assertEquals(3, account.getIdToken().split("\\.").length);
        HashSet<Scope> scopes = new HashSet<>(Arrays.asList(
                new Scope("openid"), new Scope("email"), new Scope("profile")));
        assertEquals(scopes, account.getGrantedScopes());
        // Requested and granted scopes are equal here because the server grants all three.
        assertEquals(scopes, account.getRequestedScopes());
        // Sign-in also leaves the account in AuthStateManager's memory.
        assertEquals(account, AuthStateManager.getA3LSignInAccount());
    }

    @Test
    public void theLastAccountAndItsTokensComeBackInANewProcess() throws Exception {
        A3LSignInAccount account = signIn(A3LSignIn.getClient(context, emailAndProfile())).getResult();
        char[] accessToken = AuthStateManager.getAccessToken().clone();
        char[] refreshToken = AuthStateManager.getRefreshToken().clone();
        // Clearing the in-memory state and then rerunning init and getClient plays the part of a
        // new process.
        AuthStateManager.setA3LSignInAccount(null);
        AuthStateManager.setAccessToken(null);
        AuthStateManager.setRefreshToken(null);
        AuthStateManager.setAccessTokenExpiresAt(null);

        A3LAuth.init(CLIENT_ID);
        A3LSignIn.getClient(context, emailAndProfile());

        assertEquals(account, A3LSignIn.getLastSignedInAccount(context));
        // Tokens are compared by content against copies taken before they were cleared.
        assertArrayEquals(accessToken, AuthStateManager.getAccessToken());
        assertArrayEquals(refreshToken, AuthStateManager.getRefreshToken());
        assertNotNull(AuthStateManager.getAccessTokenExpiresAt());
    }

    @Test
    public void signOutRemovesTheSavedAccount() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, emailAndProfile());
        signIn(client);

        // signOut removes the saved data and completes at once with a null result.
        assertTrue(complete(client.signOut()).isSuccessful());

        assertNull(A3LSignIn.getLastSignedInAccount(context));
        assertNull(AuthStateManager.getA3LSignInAccount());
    }

    @Test
    public void revokeAccessEndsTheTokensAtTheServer() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, emailAndProfile());
        signIn(client);
        char[] accessToken = AuthStateManager.getAccessToken().clone();

        assertTrue(complete(client.revokeAccess()).isSuccessful());

        assertNull(A3LSignIn.getLastSignedInAccount(context));
        // The userinfo endpoint refuses the revoked access token, and UserInfoFetcher reports that
        // refusal as NETWORK_ERROR.
        APIException refused = assertThrows(APIException.class, () -> new UserInfoFetcher(accessToken).call());
        assertEquals(A3LSignInStatusCodes.NETWORK_ERROR, refused.getStatusCode());
    }

    @Test
    public void aCancelledSignInFails() throws Exception {
        A3LSignIn.getClient(context, emailAndProfile());

        // Browser.cancel returns a result intent with no authorization response, and that maps to
        // SIGN_IN_CANCELLED.
        Task<A3LSignInAccount> task = complete(A3LSignIn.getSignedInAccountFromIntent(Browser.cancel()));

        assertEquals(A3LSignInStatusCodes.SIGN_IN_CANCELLED,
                ((APIException) task.getException()).getStatusCode());
    }

    @Test
    public void aCodeThatTheServerRefusesFailsTheSignIn() throws Exception {
        Intent result = Browser.signIn(A3LSignIn.getClient(context, emailAndProfile()).getSignInIntent());
        assertTrue(complete(A3LSignIn.getSignedInAccountFromIntent(result)).isSuccessful());

        // The code is for one use only.
        Task<A3LSignInAccount> again = complete(A3LSignIn.getSignedInAccountFromIntent(result));

        // The server refuses the reused code with an error that getStatusCode does not match, so
        // it becomes INTERNAL_ERROR.
        assertEquals(A3LSignInStatusCodes.INTERNAL_ERROR,
                ((APIException) again.getException()).getStatusCode());
    }

    @Test
    public void aRevokeThatTheServerRefusesFails() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, emailAndProfile());
        signIn(client);
        // The first revoke succeeds and clears the saved data; the second sends a token the server
        // has already revoked.
        complete(client.revokeAccess());

        Task<Void> again = complete(client.revokeAccess());

        // The server's HTTP status, 400, becomes the APIException's status code unchanged.
        assertEquals(400, ((APIException) again.getException()).getStatusCode());
    }
}
