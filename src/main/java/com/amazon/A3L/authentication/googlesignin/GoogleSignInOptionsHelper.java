/*
 * Translates an A3LSignInOptions into GoogleSignInOptions. It starts from a new builder and
 * applies scopes, hosted domain, account name and the ID-token request in turn. Each step reads
 * one option and changes the builder only when that option is set, except the scope step, which
 * always requests openid. The class holds no state, so every call produces an independent options
 * object.
 */
package com.amazon.A3L.authentication.googlesignin;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.Scopes;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptionsHelper {

    public GoogleSignInOptions fetchGoogleSignInOptions(A3LSignInOptions a3LSignInOptions) {

        final GoogleSignInOptions.Builder googleSignInOptionsBuilder =
                new GoogleSignInOptions.Builder();

        setScopes(googleSignInOptionsBuilder, a3LSignInOptions);
        setHostedDomain(googleSignInOptionsBuilder, a3LSignInOptions);
        setAccount(googleSignInOptionsBuilder, a3LSignInOptions);
        requestIdToken(googleSignInOptionsBuilder, a3LSignInOptions);

        return googleSignInOptionsBuilder.build();
    }

    private static void setScopes(
            GoogleSignInOptions.Builder googleSignInOptionsBuilder,
            A3LSignInOptions a3LSignInOptions) {

        final List<Scope> list = new ArrayList<>();

        // Each caller-supplied scope string becomes a Scope in iteration order; an empty
        // collection leaves the list empty.
        for (String scopeString : a3LSignInOptions.getScopeStrings()) {
            list.add(new Scope(scopeString));
        }

        // Both branches request openid as the first scope. With no caller scopes, an empty array
        // is passed, so openid is the only scope requested.
        if (list.size() != 0) {
            googleSignInOptionsBuilder.requestScopes(
                    new Scope(Scopes.OPENID), list.toArray(new Scope[0]));
        } else {
            googleSignInOptionsBuilder.requestScopes(new Scope(Scopes.OPENID), new Scope[0]);
        }
    }

    private static void setHostedDomain(
            GoogleSignInOptions.Builder googleSignInOptionsBuilder,
            A3LSignInOptions a3LSignInOptions) {
        // Sign-in is limited to that domain only when a domain was set; null leaves the builder
        // untouched.
        if (a3LSignInOptions.getHostedDomain() != null) {
            googleSignInOptionsBuilder.setHostedDomain(a3LSignInOptions.getHostedDomain());
        }
    }

    private static void setAccount(
            GoogleSignInOptions.Builder googleSignInOptionsBuilder,
            A3LSignInOptions a3LSignInOptions) {
        if (a3LSignInOptions.getAccount() != null) {
            // Only the Account's name is passed on, so the account type carried by
            // android.accounts.Account does not reach the options.
            googleSignInOptionsBuilder.setAccountName(a3LSignInOptions.getAccount().name);
        }
    }

    private static void requestIdToken(
            GoogleSignInOptions.Builder googleSignInOptionsBuilder,
            A3LSignInOptions a3LSignInOptions) {
        // The server client ID is read only when an ID token is requested and is ignored
        // otherwise, even if it was set.
        if (a3LSignInOptions.isIdTokenRequested()) {
            googleSignInOptionsBuilder.requestIdToken(a3LSignInOptions.getServerClientId());
        }
    }
}
