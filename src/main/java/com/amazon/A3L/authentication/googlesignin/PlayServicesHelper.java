/*
 * Reports whether Google Play services is usable on the device. Only a ConnectionResult.SUCCESS
 * result counts as usable; any other result code, or any exception thrown during the check, yields
 * false.
 */
package com.amazon.A3L.authentication.googlesignin;

import android.content.Context;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

public class PlayServicesHelper {
    public boolean isGoogleSignPlayServicesAvailable(@NonNull Context context) {
        try {
            int result = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(context);
            return (result == ConnectionResult.SUCCESS);
        } catch (Exception exception) {
            return false;
        }
    }
}
