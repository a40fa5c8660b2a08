package com.amazon.A3L.authentication.googlesignin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.amazon.A3L.authentication.AppAuthTestBase.complete;

import android.content.Context;
import android.content.Intent;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.common.api.Scope;
import com.google.android.gms.auth.api.signin.internal.Storage;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.internal.GmsClientSupervisor;
import com.google.android.gms.tasks.Task;

import device.PlayServicesSignIn;
import device.ShadowGoogleApiAvailabilityLight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A device with Play services present, and a stand-in for their sign-in. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailabilityLight.class)
public class GoogleSignInPathTest {
    private static final String DRIVE = "https://www.googleapis.com/auth/drive.file";
    private final Context context = RuntimeEnvironment.getApplication();
    private final A3LSignInOptions options = new A3LSignInOptions.Builder().requestEmail()
            .requestIdToken("server-id").setAccountName("jane.doe@example.com").build();

    @Before
    public void setUp() throws Exception {
        newProcess();
        A3LAuth.init("1234-abc");
    }

    /**
     * Drops what a process keeps: the library's and Play services' client state (their connection
     * manager and binding thread, whose queue Robolectric clears after each test, and the account).
     */
    private static void newProcess() throws Exception {
        for (Class<?> perProcess : new Class<?>[] {GoogleApiManager.class, GmsClientSupervisor.class,
                zbn.class, Storage.class, A3LSignIn.class}) {
            for (Field field : perProcess.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    private static Task<A3LSignInAccount> signIn(A3LSignInClient client) throws Exception {
        return complete(A3LSignIn.getSignedInAccountFromIntent(PlayServicesSignIn.signIn(client.getSignInIntent())));
    }

    @Test
    public void playServicesChooseGoogleSignInUnlessInitAskedForAppAuth() throws Exception {
        assertEquals("Google Sign In", A3LAuth.getCurrentService(context));
        A3LAuth.init("1234-abc", true);
        assertEquals("App Auth", A3LAuth.getCurrentService(context));
    }

    @Test
    public void signInThroughPlayServicesGivesTheAccountWithTheScopesAskedFor() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context,
                new A3LSignInOptions.Builder(options).requestProfile().requestScopes(new Scope(DRIVE)).build());
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", client.getSignInIntent().getAction());

        A3LSignInAccount account = signIn(client).getResult();

        assertEquals("jane.doe@example.com", account.getEmail());
        assertEquals("Jane Doe", account.getDisplayName());
        assertEquals("Jane", account.getGivenName());
        assertEquals("Doe", account.getFamilyName());
        assertTrue(account.getPhotoUrl().toString().endsWith(account.getId()));
        assertEquals(3, account.getIdToken().split("\\.").length);
        assertTrue(A3LSignIn.hasPermissions(account, "openid", "email", "profile", DRIVE));
        assertFalse(A3LSignIn.hasPermissions(account, "https://www.googleapis.com/auth/calendar"));
    }

    @Test
    public void theLastAccountComesFromPlayServicesAlsoInANewProcess() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, options);
        assertNull(A3LSignIn.getLastSignedInAccount(context));
        A3LSignInAccount account = signIn(client).getResult();
        assertEquals(account, A3LSignIn.getLastSignedInAccount(context));

        newProcess();
        A3LAuth.init("1234-abc");
        A3LSignIn.getClient(context, options);

        A3LSignInAccount restored = A3LSignIn.getLastSignedInAccount(context);
        assertEquals(account, restored);
        assertEquals("jane.doe@example.com", restored.getEmail());
        assertTrue(A3LSignIn.hasPermissions(restored, "openid", "email"));
    }

    @Test
    public void aResultWithoutAnAccountFailsWithGooglesStatusCode() throws Exception {
        A3LSignIn.getClient(context, options);
        Task<A3LSignInAccount> task = complete(A3LSignIn.getSignedInAccountFromIntent(new Intent()));

        assertEquals(CommonStatusCodes.INTERNAL_ERROR, ((APIException) task.getException()).getStatusCode());
    }

    @Test
    public void signOutReportsWhatPlayServicesAnswer() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, options);
        Task<Void> task = complete(client.signOut());

        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, ((ApiException) task.getException()).getStatusCode());
    }
}
