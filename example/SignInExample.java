/*
 * Drives one app session end to end under Robolectric: it installs the device key store and
 * browser, starts OAuthServer, initialises the library, builds a sign-in client, signs in through
 * the browser and reads the account back. It then clears AuthStateManager's in-memory account and
 * tokens and reruns init and getClient, so the last account has to come back from saved state.
 * Next it calls the userinfo endpoint through FOSAccountCredential, both before and after revoking
 * the access token at the server. It ends with sign-out, a second sign-in and revokeAccess, and
 * each step's outcome is written to standard output.
 */
import static com.amazon.A3L.authentication.AppAuthTestBase.complete;

import android.app.Activity;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.client.extensions.fos.auth.FOSAccountCredential;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.appauth.AuthenticationConstants;
import com.google.android.gms.tasks.Task;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.UrlEncodedContent;
import com.google.api.client.http.javanet.NetHttpTransport;

import device.AndroidKeyStore;
import device.Browser;
import google.OAuthServer;

import java.util.Collections;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * One app's flow through every job of the library, on Robolectric with the stand-ins of stubs/
 * in place of Google and the device. Run it with: mvn -B -Pexample test
 */
@RunWith(RobolectricTestRunner.class)
public class SignInExample {

    @Test
    public void run() throws Exception {
        // Installed before anything else, since init and getClient below rely on the key store,
        // the browser and the server.
        AndroidKeyStore.install();
        Browser.install();
        OAuthServer.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        A3LAuth.init("1234-abc");
        print("init, current service", A3LAuth.getCurrentService(activity));

        // The account name becomes the login_hint of the authorization request, and openid is put
        // ahead of the email and profile scopes asked for here.
        A3LSignInOptions options = new A3LSignInOptions.Builder().requestEmail().requestProfile()
                .requestIdToken("1234-abc").setAccountName("jane.doe@example.com").build();
        A3LSignInClient client = A3LSignIn.getClient(activity, options);
        print("getSignInIntent", client.getSignInIntent());

        // signIn returns only after the browser round trip, the code exchange and the profile
        // fetch, so the account is complete here.
        A3LSignInAccount account = signIn(client);
        print("signed in", account.getDisplayName() + " <" + account.getEmail() + ">, scopes "
                + account.getGrantedScopes());

        print("hasPermissions(email, profile)", A3LSignIn.hasPermissions(account, "email", "profile"));

        // Nulling the in-memory account and tokens, then calling init and getClient again, mimics
        // a new process; getLastSignedInAccount must then rebuild the account from what sign-in
        // saved.
        AuthStateManager.setA3LSignInAccount(null);
        AuthStateManager.setAccessToken(null);
        AuthStateManager.setRefreshToken(null);
        A3LAuth.init("1234-abc");
        A3LSignIn.getClient(activity, options);
        print("getLastSignedInAccount in a new process", A3LSignIn.getLastSignedInAccount(activity).getEmail());

        FOSAccountCredential credential =
                FOSAccountCredential.usingOAuth2(activity, Collections.singleton("email"));
        // setSelectedAccountName keeps only the signed-in account's name and leaves the selection
        // null for any other, so the name is taken from the account.
        credential.setSelectedAccountName(account.getEmail());
        print("userinfo call, " + credential.getScope(), userInfo(credential));

        // The token is revoked directly at the server, so the credential still holds it; the next
        // userinfo call is rejected, the credential refreshes the token and retries, and the later
        // print compares the two tokens.
        String revoked = credential.getToken();
        new NetHttpTransport().createRequestFactory().buildPostRequest(
                new GenericUrl(AuthenticationConstants.REVOKE_ACCESS_URL),
                new UrlEncodedContent(Collections.singletonMap("token", revoked))).execute();
        print("userinfo call after the server revoked the token", userInfo(credential));
        print("token refreshed", !revoked.equals(credential.getToken()));

        // signOut removes the saved auth data, so the last account prints as null.
        print("signOut", complete(client.signOut()).isSuccessful()
                + ", last account " + A3LSignIn.getLastSignedInAccount(activity));

        // Signing in again gives revokeAccess a session to end; its task succeeds only when the
        // server answers HTTP_OK.
        print("signed in again", signIn(client).getEmail());
        print("revokeAccess", complete(client.revokeAccess()).isSuccessful()
                + ", last account " + A3LSignIn.getLastSignedInAccount(activity));
    }

    /**
     * complete keeps the main looper running until the task finishes, because the code exchange
     * waits on a worker for a callback delivered on the main thread; getResult throws if the
     * sign-in failed.
     */
    private static A3LSignInAccount signIn(A3LSignInClient client) throws Exception {
        Task<A3LSignInAccount> task =
                complete(A3LSignIn.getSignedInAccountFromIntent(Browser.signIn(client.getSignInIntent())));
        return task.getResult();
    }

    /** Network calls run off the main thread, as in an app. */
    private static String userInfo(FOSAccountCredential credential) throws Exception {
        // get waits up to 10 seconds, so a failed request surfaces as ExecutionException and a
        // slow one as TimeoutException.
        return Executors.newSingleThreadExecutor().submit(() -> new NetHttpTransport()
                .createRequestFactory(credential)
                .buildGetRequest(new GenericUrl(AuthenticationConstants.USER_INFO_URL))
                .execute().parseAsString()).get(10, TimeUnit.SECONDS);
    }

    private static void print(String step, Object result) {
        System.out.println("[example] " + step + ": " + result);
    }
}
