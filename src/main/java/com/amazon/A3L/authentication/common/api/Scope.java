/*
 * Wraps one OAuth scope string and sends it through a Parcel as that single string. Equality and
 * hash code follow the string, so sets of scopes, such as granted scopes read back from a parcel,
 * compare by content.
 */
package com.amazon.A3L.authentication.common.api;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

/** An OAuth scope, such as "email". Equal to another scope with the same string. */
public final class Scope implements Parcelable {

    private final String scopeUri;

    public Scope(@NonNull String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the string is written, and createFromParcel reads it back, so the two must change
        // together.
        dest.writeString(scopeUri);
    }

    public static final Parcelable.Creator<Scope> CREATOR = new Parcelable.Creator<Scope>() {
        @Override
        public Scope createFromParcel(Parcel source) {
            return new Scope(source.readString());
        }

        @Override
        public Scope[] newArray(int size) {
            return new Scope[size];
        }
    };

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return obj instanceof Scope && scopeUri.equals(((Scope) obj).scopeUri);
    }

    @Override
    public int hashCode() {
        // Kept consistent with equals, so two scopes with the same string fall in the same hash
        // bucket.
        return scopeUri.hashCode();
    }

    @NonNull
    @Override
    public String toString() {
        return scopeUri;
    }
}
