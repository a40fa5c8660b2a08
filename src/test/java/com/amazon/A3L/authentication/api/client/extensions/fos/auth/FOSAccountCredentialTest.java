/*
 * Tests FOSAccountCredential against a session signed in before each test. The tests cover which
 * scopes hasPermissions accepts, that requests built with the credential carry the signed-in
 * access token, that only the signed-in account can be selected, and how a token revoked at the
 * server is refreshed and the call retried. Revocation goes straight to the revoke endpoint,
 * leaving the client's saved tokens as they were, and calls run on a worker thread as an app's
 * would.
 */
package com.amazon.A3L.authentication.api.client.extensions.fos.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;

import com.amazon.A3L.authentication.AppAuthTestBase;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.appauth.AuthenticationConstants;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

public class FOSAccountCredentialTest extends AppAuthTestBase {
    /**
     * A scope the sign-in never requests, used to show ungranted scopes being dropped or refused.
     */
    private static final String DRIVE = "https://www.googleapis.com/auth/drive";

    private A3LSignInAccount account;

    @Before
    public void signIn() throws Exception {
        // getResult throws if the sign-in task failed, so a broken sign-in fails every test at
        // this point.
        account = signIn(A3LSignIn.getClient(context, emailAndProfile())).getResult();
    }

    @Test
    public void hasPermissionsOnlyForEveryGrantedScope() {
        // openid counts as granted although only email and profile were asked for, since the
        // authorization request always adds it.
        assertTrue(A3LSignIn.hasPermissions(account, "email", "openid"));
        assertFalse(A3LSignIn.hasPermissions(account, "email", DRIVE));
    }

    @Test
    public void theCredentialAuthorisesCallsWithTheSignedInToken() throws Exception {
        FOSAccountCredential credential =
                FOSAccountCredential.usingOAuth2(context, Arrays.asList("email", DRIVE));
        // Of email and DRIVE only email was granted, so the scope string keeps only that.
        assertEquals("oauth2: email", credential.getScope());

        HttpRequest request = userInfoRequest(credential);
        JSONObject profile = new JSONObject(request.execute().parseAsString());

        // The header must hold the very token AuthStateManager keeps, which shows the credential
        // reads the shared sign-in state.
        assertEquals("Bearer " + new String(AuthStateManager.getAccessToken()),
                request.getHeaders().getAuthorization());
        assertEquals(account.getEmail(), profile.getString("email"));
    }

    @Test
    public void onlyTheSignedInAccountCanBeSelected() {
        FOSAccountCredential credential =
                FOSAccountCredential.usingOAuth2(context, Collections.singleton("email"));

        // A name and an Account other than the signed-in one are refused, so both selections stay
        // null.
        credential.setSelectedAccountName("mallory@example.com");
        credential.setSelectedAccount(new Account("mallory@example.com", "com.google"));
        assertNull(credential.getSelectedAccountName());
        assertNull(credential.getSelectedAccount());

        credential.setSelectedAccountName(USER);
        credential.setSelectedAccount(account.getAccount());
        assertEquals(USER, credential.getSelectedAccountName());
        assertEquals(account.getAccount(), credential.getSelectedAccount());
    }

    @Test
    public void aRejectedTokenIsRefreshedAndTheCallRetried() throws Exception {
        FOSAccountCredential credential =
                FOSAccountCredential.usingOAuth2(context, Collections.singleton("email"));
        // Revoking at the server leaves the credential's token in place, so the first call goes
        // out with it and is rejected.
        String revoked = credential.getToken();
        revokeAtTheServer(revoked);

        HttpRequest request = userInfoRequest(credential);
        // The snapshot is taken before the call so that any executor thread started by the refresh
        // can be found afterwards.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        JSONObject profile = new JSONObject(onWorkerThread(request));

        assertNoExecutorThreadLeft(before);
        assertEquals(account.getEmail(), profile.getString("email"));
        // After the retry the header holds the refreshed token, which matches what getToken now
        // returns.
        assertNotEquals("Bearer " + revoked, request.getHeaders().getAuthorization());
        assertEquals("Bearer " + credential.getToken(), request.getHeaders().getAuthorization());
    }

    @Test
    public void aRefreshThatTheServerRefusesFailsTheCall() throws Exception {
        FOSAccountCredential credential =
                FOSAccountCredential.usingOAuth2(context, Collections.singleton("email"));
        String token = credential.getToken();
        // Revoking the refresh token makes the server refuse the refresh, so the retried call
        // cannot succeed.
        revokeAtTheServer(new String(AuthStateManager.getRefreshToken()));

        // execute throws inside the worker, and get rethrows it wrapped in ExecutionException.
        assertThrows(ExecutionException.class, () -> onWorkerThread(userInfoRequest(credential)));
        // A refused refresh leaves the old access token in place.
        assertEquals(token, credential.getToken());
    }

    private static HttpRequest userInfoRequest(FOSAccountCredential credential) throws Exception {
        return new NetHttpTransport().createRequestFactory(credential)
                .buildGetRequest(new GenericUrl(AuthenticationConstants.USER_INFO_URL));
    }

    /** An app makes its network calls off the main thread. */
    private static String onWorkerThread(HttpRequest request) throws Exception {
        // shutdown in finally ends the worker even when get fails or times out.
        ExecutorService worker = Executors.newSingleThreadExecutor();
        try {
            return worker.submit(() -> request.execute().parseAsString()).get(10, TimeUnit.SECONDS);
        } finally {
            worker.shutdown();
        }
    }

    /**
     * A plain transport without the credential, so the revoke request carries no Authorization
     * header and no client state is touched.
     */
    private static void revokeAtTheServer(String token) throws Exception {
        new NetHttpTransport().createRequestFactory().buildPostRequest(
                new GenericUrl(AuthenticationConstants.REVOKE_ACCESS_URL),
                new UrlEncodedContent(Collections.singletonMap("token", token))).execute();
    }
}
