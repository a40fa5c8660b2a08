package com.amazon.A3L.authentication;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.amazon.A3L.authentication.api.signin.A3LSignIn;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.api.signin.A3LSignInClient;
import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.google.android.gms.tasks.Task;

import java.util.HashSet;
import java.util.Set;

import device.AndroidKeyStore;
import device.Browser;
import google.OAuthServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device without Play services, with a browser, a key store and Google's stand-in server. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppAuthTestBase {
    protected static final String CLIENT_ID = "1234-abc";
    protected static final String USER = "jane.doe@example.com";

    protected Context context;

    @Before
    public void setUpDevice() throws Exception {
        AndroidKeyStore.install();
        Browser.install();
        OAuthServer.start();
        OAuthServer.setDefaultUser(USER);
        A3LAuth.init(CLIENT_ID);
        context = RuntimeEnvironment.getApplication();
    }

    protected static A3LSignInOptions emailAndProfile() {
        return new A3LSignInOptions.Builder().requestEmail().requestProfile().build();
    }

    /** Signs the user in through the browser and returns the finished task. */
    protected Task<A3LSignInAccount> signIn(A3LSignInClient client) throws Exception {
        return complete(A3LSignIn.getSignedInAccountFromIntent(Browser.signIn(client.getSignInIntent())));
    }

    /** Runs the main looper, as an app's would run, until the task is complete. */
    public static <T> Task<T> complete(Task<T> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!task.isComplete() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        assertTrue("task did not complete", task.isComplete());
        return task;
    }

    /** Fails if a thread of an executor started since {@code before} is still running. */
    protected static void assertNoExecutorThreadLeft(Set<Thread> before) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 2_000;
        Set<Thread> left;
        do {
            Thread.sleep(10);
            left = new HashSet<>(Thread.getAllStackTraces().keySet());
            left.removeAll(before);
            left.removeIf(thread -> !thread.getName().startsWith("pool-"));
        } while (!left.isEmpty() && System.currentTimeMillis() < deadline);
        assertTrue("threads left running: " + left, left.isEmpty());
    }
}
