package device;

import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;

import google.OAuthServer;

import java.util.HashSet;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Play services' sign-in on the device, the part that Google's own app plays: from
 * the Google Sign-In intent, the user signs in with the account asked for by name, else a default
 * user, and grants the scopes asked for. The account's profile, and its id token when one is asked
 * for, come from Google's stand-in, stubs/google/OAuthServer. The account is kept where
 * Play services' client library keeps it after a sign-in, and the result intent that the app gets
 * is returned.
 */
public final class PlayServicesSignIn {

    private static final String DEFAULT_USER = "jane.doe@example.com";
    private static final long EXPIRES_IN = 3600;

    private PlayServicesSignIn() {
    }

    public static Intent signIn(Intent signInIntent) throws Exception {
        SignInConfiguration configuration = signInIntent.getBundleExtra("config").getParcelable("config");
        GoogleSignInOptions options = configuration.zba();
        String email = options.getAccount() != null ? options.getAccount().name : DEFAULT_USER;
        JSONObject profile = OAuthServer.profile(email);
        String id = profile.getString("sub");
        String idToken = options.isIdTokenRequested()
                ? OAuthServer.idToken(email, options.getServerClientId(), null) : null;
        GoogleSignInAccount account = GoogleSignInAccount.zaa(id, idToken, email, profile.getString("name"),
                profile.getString("given_name"), profile.getString("family_name"),
                Uri.parse(profile.getString("picture")), System.currentTimeMillis() / 1000 + EXPIRES_IN, id,
                new HashSet<>(options.getScopes()));
        // As the client library's sign-in activity does: kept in memory and in its Storage.
        zbn.zbc(RuntimeEnvironment.getApplication()).zbe(options, account);
        return new Intent().putExtra("googleSignInAccount", account);
    }
}
