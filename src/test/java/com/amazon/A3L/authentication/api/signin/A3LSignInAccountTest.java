/*
 * Checks A3LSignInAccount built from the JSON that sign-in saves. An account written to a Parcel
 * and read back equals the original, with the space-separated granted scopes split into Scope
 * objects and the picture parsed as a Uri. The email is required only when the requested scopes
 * include email.
 */
package com.amazon.A3L.authentication.api.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.net.Uri;
import android.os.Parcel;

import com.amazon.A3L.authentication.common.api.Scope;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class A3LSignInAccountTest {

    /**
     * Minimal account JSON; the granted string "openid email" should turn into exactly two Scope
     * objects.
     */
    private static JSONObject signInJson() throws JSONException {
        return new JSONObject().put("sub", "1001").put("email", "jane.doe@example.com")
                .put("display_name", "Jane Doe").put("picture", "https://example.com/jane.png")
                .put("id_token", "a.b.c").put("granted_scopes", "openid email")
                .put("requested_scopes", "openid email profile");
    }

    @Test
    public void anAccountComesBackEqualThroughAParcel() throws Exception {
        A3LSignInAccount account = new A3LSignInAccount(signInJson());
        Parcel parcel = Parcel.obtain();
        account.writeToParcel(parcel, 0);
        // The position must go back to 0 before reading, or createFromParcel would start after the
        // written data.
        parcel.setDataPosition(0);

        A3LSignInAccount copy = A3LSignInAccount.CREATOR.createFromParcel(parcel);

        assertEquals(account, copy);
        assertEquals(new HashSet<>(Arrays.asList(new Scope("openid"), new Scope("email"))),
                copy.getGrantedScopes());
        assertEquals(Uri.parse("https://example.com/jane.png"), copy.getPhotoUrl());
    }

    @Test
    public void anEmailIsRequiredOnlyWhenTheEmailScopeWasRequested() throws Exception {
        JSONObject withoutEmail = signInJson();
        withoutEmail.remove("email");
        assertThrows(JSONException.class, () -> new A3LSignInAccount(withoutEmail));

        // Once email is no longer requested, the same JSON builds an account whose email is null.
        withoutEmail.put("requested_scopes", "openid profile");
        assertNull(new A3LSignInAccount(withoutEmail).getEmail());
    }
}
