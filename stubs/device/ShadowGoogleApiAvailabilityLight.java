package device;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Google Play services being present on the device: a Robolectric shadow of
 * GoogleApiAvailabilityLight that reports them available, for the Google Sign-In path
 * (use it with @Config(shadows = ShadowGoogleApiAvailabilityLight.class)).
 */
@Implements(GoogleApiAvailabilityLight.class)
public class ShadowGoogleApiAvailabilityLight {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context, int minApkVersion) {
        return ConnectionResult.SUCCESS;
    }
}
