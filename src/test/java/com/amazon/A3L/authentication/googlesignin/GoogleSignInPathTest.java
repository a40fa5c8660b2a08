package com.amazon.A3L.authentication.googlesignin;

import static org.junit.Assert.assertEquals;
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
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.internal.GoogleApiManager;
import com.google.android.gms.common.internal.GmsClientSupervisor;
import com.google.android.gms.tasks.Task;

import device.ShadowGoogleApiAvailabilityLight;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** A device with Play services present but no Google account on it. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowGoogleApiAvailabilityLight.class)
public class GoogleSignInPathTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final A3LSignInOptions options = new A3LSignInOptions.Builder().requestEmail()
            .requestIdToken("server-id").setAccountName("jane.doe@example.com").build();

    @Before
    public void setUp() throws Exception {
        A3LAuth.init("1234-abc");
        // Each test is a new process: Play services' client keeps its connection manager and
        // binding thread per process, and Robolectric clears that thread's queue after each test.
        for (Class<?> perProcess : new Class<?>[] {GoogleApiManager.class, GmsClientSupervisor.class}) {
            for (Field field : perProcess.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())
                        && !field.getType().isPrimitive()) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
    }

    @Test
    public void playServicesChooseGoogleSignInUnlessInitAskedForAppAuth() throws Exception {
        assertEquals("Google Sign In", A3LAuth.getCurrentService(context));
        A3LAuth.init("1234-abc", true);
        assertEquals("App Auth", A3LAuth.getCurrentService(context));
    }

    @Test
    public void signInStartsGoogleSignInWithTheOptions() {
        Intent signInIntent = A3LSignIn.getClient(context, options).getSignInIntent();
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", signInIntent.getAction());

        GoogleSignInOptions googleOptions = new GoogleSignInOptionsHelper()
                .fetchGoogleSignInOptions(new A3LSignInOptions.Builder(options).build());
        assertTrue(googleOptions.getScopes().contains(new Scope("openid")));
        assertTrue(googleOptions.getScopes().contains(new Scope("email")));
        assertEquals("jane.doe@example.com", googleOptions.getAccount().name);
        assertTrue(googleOptions.isIdTokenRequested());
        assertEquals("server-id", googleOptions.getServerClientId());
    }

    @Test
    public void aResultWithoutAnAccountFailsWithGooglesStatusCode() throws Exception {
        A3LSignIn.getClient(context, options);
        Task<A3LSignInAccount> task = complete(A3LSignIn.getSignedInAccountFromIntent(new Intent()));

        assertEquals(CommonStatusCodes.INTERNAL_ERROR, ((APIException) task.getException()).getStatusCode());
    }

    @Test
    public void noAccountIsSignedInWhilePlayServicesHoldNone() {
        A3LSignIn.getClient(context, options);
        assertNull(A3LSignIn.getLastSignedInAccount(context));
    }

    @Test
    public void signOutReportsWhatPlayServicesAnswer() throws Exception {
        A3LSignInClient client = A3LSignIn.getClient(context, options);
        Task<Void> task = complete(client.signOut());

        assertEquals(CommonStatusCodes.API_NOT_CONNECTED, ((ApiException) task.getException()).getStatusCode());
    }
}
