package com.amazon.A3L.authentication;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.common.api.APIException;
import com.amazon.A3L.authentication.googlesignin.PlayServicesHelper;
import com.amazon.A3L.authentication.util.GoogleDiscoveryDoc;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationServiceConfiguration;

import org.json.JSONException;

/**
 * All state is static and process-wide, so the last call to init wins. appAuthDefault stays false
 * until init runs.
 */
public class A3LAuth {
    private static String serverClientId;
    private static boolean appAuthDefault;

    /**
     * This method initialized the A3L client.
     * @param clientId The OAuth Client Id
     * @throws APIException if the AppAuth configuration cannot be initialized
     */
    public static void init(@NonNull String clientId)
            throws APIException {
        init(clientId, false);
    }

    /**
     * This method initialized the A3L client.
     * @param clientId The OAuth Client Id
     * @param defaultToAppAuth Default to App Auth even if GMS is available
     * @throws APIException if the AppAuth configuration cannot be initialized
     */
    public static void init(@NonNull String clientId, boolean defaultToAppAuth)
            throws APIException {
        // The discovery document is parsed first, so a parse failure throws before the client id
        // and the default flag are recorded.
        initializeAuthConfig();
        AuthStateManager.setAppClientId(clientId);
        appAuthDefault = defaultToAppAuth;
    }

    /**
     * This method provides the information about the current service being used for authorization.
     * @return "App Auth" for AppAuth based flows.
     *          "Google Sign In" when Google Play services are available and App Auth is not the default.
     */
    public static String getCurrentService(@NonNull Context context){
        boolean isGooglePlayServicesAvailable = isGMSAvailable(context);
        // Google Sign In is chosen only when Play services are present and init did not ask for
        // AppAuth. This is rechecked on every call.
        if (isGooglePlayServicesAvailable && !appAuthDefault)
            return "Google Sign In";
        else
            return  "App Auth";
    }


    private static void initializeAuthConfig()
            throws APIException {
        try {
            // Initialize the AppAuth Configuration
            AuthorizationServiceConfiguration serviceConfig =
                    AuthorizationServiceConfiguration.fromJson(GoogleDiscoveryDoc.DISCOVER_DOC.toString());

            AuthState state = new AuthState(serviceConfig);
            AuthStateManager.setCurrentState(state);
        } catch (JSONException e) {
            Log.e("A3L_Authentication", "Initializing App Auth Failed" + e.getMessage());
            // The JSON error is kept as the cause, so callers only need to handle APIException.
            throw new APIException(A3LSignInStatusCodes.INTERNAL_ERROR,e.getMessage(),e);
        }
    }

    /**
     * Probing for the classes first makes a missing Play services library return false instead of
     * failing inside PlayServicesHelper. Any exception from the probe counts as unavailable.
     */
    private static boolean isGMSAvailable(Context context) {
        try {
            Class.forName("com.google.android.gms.common.ConnectionResult");
            Class.forName("com.google.android.gms.common.GoogleApiAvailabilityLight");
        } catch (Exception e) {
            Log.e("A3L_Authentication", "Google play service is not available");
            return false;
        }

        PlayServicesHelper playServicesHelper = new PlayServicesHelper();
        return playServicesHelper.isGoogleSignPlayServicesAvailable(context);
    }

    /**
     * This is separate from the client id passed to init, and it is null until setServerClientId
     * is called.
     */
    public static String getServerClientId() {
        return serverClientId;
    }

    public static void setServerClientId(String serverClientId) {
        A3LAuth.serverClientId = serverClientId;
    }
}
