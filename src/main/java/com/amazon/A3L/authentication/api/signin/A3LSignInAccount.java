/*
 * Holds the profile, token and scope data of a signed-in user, built from a JSON object with keys
 * such as "sub", "granted_scopes" and "requested_scopes", and carried between Android components
 * as a Parcelable. The JSON constructor fills the fields through private setters, and the email
 * check depends on the requested scopes being parsed first. The parcel write and read methods must
 * keep the same field order, and equals and hashCode compare the same nine fields.
 */
package com.amazon.A3L.authentication.api.signin;

import android.accounts.Account;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.common.api.Scope;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class A3LSignInAccount implements Parcelable {

    private String displayName;
    private String email;
    private String familyName;
    private String givenName;

    /**
     * The subject for the account.
     */
    @NonNull
    private final String id;

    private String idToken;
    private Uri photoUrl;

    @NonNull
    private final List<Scope> requestedScopes;

    @NonNull
    private final List<Scope> grantedScopes;

    /**
     * Not written to the parcel and not compared by equals or hashCode; getAccount rebuilds it on
     * each call.
     */
    private Account account;

    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }

    public String getFamilyName() {
        return familyName;
    }

    public String getGivenName() {
        return givenName;
    }

    public String getId() {
        return id;
    }

    public String getIdToken() {
        return idToken;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }

    /**
     * Returns null when no email was received; otherwise a new Account with the email as name and
     * type "com.google".
     */
    public Account getAccount() {
        if (email == null) {
            return null;
        }
        account = new Account(email, "com.google");
        return account;
    }

    /**
     * Returns a new set, so callers that change it do not change the stored list.
     */
    @NonNull
    public Set<Scope> getRequestedScopes() {
        return new HashSet<>(requestedScopes);
    }

    @NonNull
    public Set<Scope> getGrantedScopes() {
        return new HashSet<>(grantedScopes);
    }

    /**
     * Requested scopes are parsed before setEmail, which reads them. A missing "sub",
     * "granted_scopes" or "requested_scopes" key makes getString throw JSONException.
     */
    public A3LSignInAccount(@NonNull JSONObject accountDetailsObject) throws JSONException {
        grantedScopes = transformScopeStringToScopeList(accountDetailsObject.getString("granted_scopes"));
        requestedScopes = transformScopeStringToScopeList(accountDetailsObject.getString("requested_scopes"));

        id = accountDetailsObject.getString("sub");
        setIdToken(accountDetailsObject);
        setEmail(accountDetailsObject);
        setProfileDetails(accountDetailsObject);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * The write order here must match the read order in the Parcel constructor exactly. The Uri is
     * stored as its string, or null when absent.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(displayName);
        dest.writeString(email);
        dest.writeString(familyName);
        dest.writeString(givenName);
        dest.writeString(id);
        dest.writeString(idToken);
        dest.writeString(photoUrl == null ? null : photoUrl.toString());
        dest.writeList(requestedScopes);
        dest.writeList(grantedScopes);
    }

    /**
     * Reads the fields in the same order writeToParcel wrote them. The lists are filled using this
     * class's loader so Scope entries can be rebuilt.
     */
    protected A3LSignInAccount(Parcel in) {
        this.displayName = in.readString();
        this.email = in.readString();
        this.familyName = in.readString();
        this.givenName = in.readString();
        this.id = in.readString();
        this.idToken = in.readString();
        final String photoUrlString = in.readString();
        this.photoUrl = photoUrlString == null ? null : Uri.parse(photoUrlString);

        this.requestedScopes = new ArrayList<>();
        in.readList(this.requestedScopes, this.getClass().getClassLoader());

        this.grantedScopes = new ArrayList<>();
        in.readList(this.grantedScopes, this.getClass().getClassLoader());
    }

    public static final Parcelable.Creator<A3LSignInAccount> CREATOR = new Parcelable.Creator<A3LSignInAccount>() {
        @Override
        public A3LSignInAccount createFromParcel(Parcel source) {
            return new A3LSignInAccount(source);
        }

        @Override
        public A3LSignInAccount[] newArray(int size) {
            return new A3LSignInAccount[size];
        }
    };

    /**
     * Scope lists are compared as lists, so the same scopes in a different order are not equal. id
     * is dereferenced directly because it is declared non-null.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        A3LSignInAccount otherObject = (A3LSignInAccount) obj;
        return (
                Objects.equals(displayName, otherObject.displayName)
                        && Objects.equals(email, otherObject.email)
                        && Objects.equals(familyName, otherObject.familyName)
                        && Objects.equals(givenName, otherObject.givenName)
                        && id.equals(otherObject.id)
                        && Objects.equals(idToken, otherObject.idToken)
                        && Objects.equals(photoUrl, otherObject.photoUrl)
                        && grantedScopes.equals(otherObject.grantedScopes)
                        && requestedScopes.equals(otherObject.requestedScopes));
    }

    @Override
    public int hashCode() {
        return Objects.hash(
                displayName, email,
                familyName, givenName,
                id,idToken,photoUrl,
                grantedScopes, requestedScopes);
    }

    /**
     * A missing "id_token" key leaves the token null rather than failing construction.
     */
    private void setIdToken(JSONObject accountDetailsObject) {
        try {
            idToken = accountDetailsObject.getString("id_token");
        } catch (JSONException e) {
            idToken = null;
        }
    }

    /**
     * Missing name keys default to empty strings. A missing or empty "picture" value gives a null
     * photo Uri instead of an empty one.
     */
    private void setProfileDetails(JSONObject accountDetailsObject) {
        displayName = accountDetailsObject.optString("display_name", "");
        givenName = accountDetailsObject.optString("given_name", "");
        familyName = accountDetailsObject.optString("family_name", "");

        final String photoImageUrl = accountDetailsObject.optString("picture", "");
        if (!photoImageUrl.isEmpty()) {
            photoUrl = Uri.parse(photoImageUrl);
        } else {
            photoUrl = null;
        }
    }

    /**
     * A missing "email" key leaves email null unless the requested scopes contain a Scope equal to
     * "email". In that case construction fails with a JSONException.
     */
    private void setEmail(JSONObject accountDetailsObject) throws JSONException {
        try {
            email = accountDetailsObject.getString("email");
        } catch (JSONException e) {
            if(requestedScopes.contains(new Scope("email")))
                throw new JSONException("Email is Not received in response");
        }
    }

    /**
     * Splits on single spaces and keeps the order. For example, "openid email profile" gives three
     * Scope objects, in that order.
     */
    private List<Scope> transformScopeStringToScopeList(String scopesString) {
        final String[] scopeStringArray = scopesString.split(" ");
        final List<Scope> scopesList = new ArrayList<>();
        for (String scope : scopeStringArray) {
            scopesList.add(new Scope(scope));
        }
        return scopesList;
    }
}
