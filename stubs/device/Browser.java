package device;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;

import java.net.HttpURLConnection;
import java.net.URL;

import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Stand-in for the device's browser: one is registered in Robolectric's package manager, so that
 * AppAuth finds it; and for a sign-in it plays the part of the browser, the user and AppAuth's
 * redirect activity (whose AppCompat resources Robolectric lacks here): from the sign-in intent it
 * returns the result intent that the app would get.
 */
public final class Browser {

    private static final ComponentName ACTIVITY = new ComponentName("stubs.browser", "stubs.browser.Browser");

    private Browser() {
    }

    /** Registers the browser; Robolectric's package manager starts anew with each test. */
    public static void install() {
        ShadowPackageManager packageManager = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = ACTIVITY.getPackageName();
        packageInfo.signatures = new Signature[] {new Signature("0123456789abcdef")};
        packageManager.installPackage(packageInfo);
        ActivityInfo activityInfo = new ActivityInfo();
        activityInfo.packageName = ACTIVITY.getPackageName();
        activityInfo.name = ACTIVITY.getClassName();
        packageManager.addOrUpdateActivity(activityInfo);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packageManager.addIntentFilterForActivity(ACTIVITY, filter);
    }

    /**
     * The user signs in: the browser loads the authorization URL from the server, and the redirect
     * becomes the result that AppAuth's redirect handling gives the app.
     */
    public static Intent signIn(Intent signInIntent) throws Exception {
        AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(signInIntent.getStringExtra("authRequest"));
        Intent opened = signInIntent.getParcelableExtra("authIntent");
        HttpURLConnection connection = (HttpURLConnection) new URL(opened.getData().toString()).openConnection();
        connection.setInstanceFollowRedirects(false);
        Uri redirect = Uri.parse(connection.getHeaderField("Location"));
        connection.disconnect();
        if (redirect.getQueryParameter(AuthorizationException.PARAM_ERROR) != null) {
            return AuthorizationException.fromOAuthRedirect(redirect).toIntent();
        }
        AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(redirect).build();
        if (!request.state.equals(response.state)) {
            return AuthorizationException.AuthorizationRequestErrors.STATE_MISMATCH.toIntent();
        }
        return response.toIntent();
    }

    /** The user closes the browser without signing in. */
    public static Intent cancel() {
        return AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.toIntent();
    }
}
