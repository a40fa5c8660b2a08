package com.amazon.A3L.authentication.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.appauth.AppAuthHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInHelper;
import com.amazon.A3L.authentication.appauth.AppAuthSignInOptionsHelper;
import com.amazon.A3L.authentication.common.api.Scope;
import com.amazon.A3L.authentication.googlesignin.GoogleAuthHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInHelper;
import com.amazon.A3L.authentication.googlesignin.GoogleSignInOptionsHelper;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * Static facade. Each call selects the Google or AppAuth helper by the service name that getClient
 * stored.
 */
public class A3LSignIn {
    private static GoogleSignInHelper googleSignInHelper;
    private static AppAuthSignInHelper appAuthSignInHelper;

    /**
     * Set only by getClient. Until getClient has run, getLastSignedInAccount and
     * getSignedInAccountFromIntent return null.
     */
    private static String currentService;

    /**
     * Returns A3L Sign In Client for the currently used oidc service.
     *
     * @param context           the application context
     * @param a3LSignInOptions  the options using which initiate the Sign In process
     * @return                  the A3L SignIn Client
     */

    @NonNull
    public static A3LSignInClient getClient(@NonNull Context context, @NonNull A3LSignInOptions a3LSignInOptions) {
        // Reads the service from A3LAuth on every call and stores it for the later static methods
        // in this class.
        currentService = A3LAuth.getCurrentService(context);
        if ("Google Sign In".equals(currentService)) {
            createGoogleSignInHelper();
            return googleSignInHelper.getA3LSignInClient(context,a3LSignInOptions);
        } else {
            // Any value other than "Google Sign In", including null, selects AppAuth here. The
            // other methods require exactly "App Auth".
            createAppAuthSignInHelper();
            return appAuthSignInHelper.getA3LSignInClient(context, a3LSignInOptions);
        }
    }

    /**
     * Returns A3L Sign In Client for the currently used oidc service.
     *
     * @param activity          the application activity
     * @param a3LSignInOptions  the options using which initiate the Sign In process
     * @return                  the A3L SignIn Client
     */

    @NonNull
    public static A3LSignInClient getClient(@NonNull Activity activity, @NonNull A3LSignInOptions a3LSignInOptions) {
        currentService = A3LAuth.getCurrentService(activity);
        if ("Google Sign In".equals(currentService)) {
            createGoogleSignInHelper();
            return googleSignInHelper.getA3LSignInClient(activity,a3LSignInOptions);
        } else {
            createAppAuthSignInHelper();
            return appAuthSignInHelper.getA3LSignInClient(activity,a3LSignInOptions);
        }
    }

    /**
     * Returns the last Signed In Account
     *
     * @param context   the application context
     * @return          the last signed in account if present else NULL
     */

    public static A3LSignInAccount getLastSignedInAccount(@NonNull Context context) {

        // Uses the service remembered from the last getClient call rather than asking A3LAuth
        // again.
        if ("Google Sign In".equals(currentService)) {
            createGoogleSignInHelper();
            return googleSignInHelper.getLastSignedInAccount(context);
        } else if ("App Auth".equals(currentService)){
            createAppAuthSignInHelper();
            return appAuthSignInHelper.getLastSignedInAccount();
        }
        return null;
    }

    /**
     * Returns if the specified permissions are granted for the given A3L Sign In Account
     *
     * @param account   the account for which the permissions are checked
     * @param scopes    the set of permissions to be checked
     * @return          true if the account has been granted all the scopes given else false
     */

    public static boolean hasPermissions(@NonNull A3LSignInAccount account, @NonNull String... scopes) {
        // Scopes are compared by their toString form. An empty scopes argument always returns
        // true, and repeated entries need only one match.
        final Set<Scope> grantedScopes = account.getGrantedScopes();
        final List<String> grantedScopesStrings = new ArrayList<>();
        for (Scope scope : grantedScopes) {
            grantedScopesStrings.add(scope.toString());
        }
        return grantedScopesStrings.containsAll(Arrays.asList(scopes));
    }

    /**
     * Returns the Signed in account received from the Intent
     *
     * @param intent    the intent received from the Sign In activity
     * @return          Task of Signed in account
     */

    public static Task<A3LSignInAccount> getSignedInAccountFromIntent(@NonNull Intent intent) {
        if ("Google Sign In".equals(currentService)) {
            createGoogleSignInHelper();
            return googleSignInHelper.getSignedInAccountFromIntent(intent);
        } else if ("App Auth".equals(currentService)){
            createAppAuthSignInHelper();
            return appAuthSignInHelper.getSignedInAccountFromIntent(intent);
        }
        return null;
    }

    /**
     * Creates the helper once and reuses it for the rest of the process.
     */
    private static void createGoogleSignInHelper() {
        if (googleSignInHelper != null) {
            return;
        }
        GoogleAuthHelper googleAuthHelper = new GoogleAuthHelper();
        GoogleSignInOptionsHelper googleSignInOptionsHelper = new GoogleSignInOptionsHelper();
        googleSignInHelper = new GoogleSignInHelper(googleAuthHelper, googleSignInOptionsHelper);
    }

    private static void createAppAuthSignInHelper() {
        if (appAuthSignInHelper != null) {
            return;
        }
        AppAuthHelper appAuthHelper = new AppAuthHelper();
        AppAuthSignInOptionsHelper appAuthSignInOptionsHelper = new AppAuthSignInOptionsHelper();
        // The options helper comes before the auth helper here, which is the reverse of the Google
        // constructor.
        appAuthSignInHelper = new AppAuthSignInHelper(appAuthSignInOptionsHelper, appAuthHelper);
    }
}
