/*
 * Describes what a sign-in should request: a scope list, whether an ID token is wanted with its
 * server client ID, an optional account and a hosted domain. Instances are built through Builder,
 * which gathers scopes in a HashSet, so repeated requests collapse and the order is not kept.
 * build also has a side effect: when an ID token is requested it adds the openid scope and passes
 * the server client ID to A3LAuth's static state.
 */
package com.amazon.A3L.authentication.api.signin;

import android.accounts.Account;

import androidx.annotation.NonNull;

import com.amazon.A3L.authentication.A3LAuth;
import com.amazon.A3L.authentication.common.api.Scope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class A3LSignInOptions {

    private static final Scope OPENID = new Scope("openid");
    private static final Scope PROFILE = new Scope("profile");
    private static final Scope EMAIL = new Scope("email");

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";

    private final ArrayList<Scope> scopes;
    private final boolean idTokenRequested;
    private final Account account;
    private final String serverClientId;
    private final String hostedDomain;

    /**
     * Requests only the openid and profile scopes, with no ID token, so building it never calls
     * A3LAuth.
     */
    public static final A3LSignInOptions DEFAULT_SIGN_IN =
            new Builder().requestId().requestProfile().build();

    public Scope[] getScopeArray() {
        return scopes.toArray(new Scope[0]);
    }

    /**
     * Converts each scope with toString, in the order of the scopes list.
     */
    public ArrayList<String> getScopeStrings() {
        ArrayList<String> scopes = new ArrayList<>();
        for (Scope scope : this.scopes) {
            scopes.add(scope.toString());
        }
        return scopes;
    }

    /**
     * Copies the builder's set into a new list, so later builder calls do not change this
     * instance.
     */
    public A3LSignInOptions(Builder builder) {
        this.scopes = new ArrayList<>(builder.scopeSet);
        this.idTokenRequested = builder.idTokenRequested;
        this.serverClientId= builder.serverClientId;
        this.account = builder.account;
        this.hostedDomain = builder.hostedDomain;
    }

    public boolean isIdTokenRequested() {
        return idTokenRequested;
    }

    public Account getAccount() {
        return account;
    }

    public String getServerClientId() {
        return serverClientId;
    }

    public String getHostedDomain() {
        return hostedDomain;
    }

    public static class Builder {
        private Set<Scope> scopeSet = new HashSet<Scope>();
        private boolean idTokenRequested;
        private String serverClientId;
        private String hostedDomain;
        private Account account;
        public Builder() {
        }

        /**
         * Copies the scopes into a fresh set, so further requests on this builder leave the source
         * options unchanged.
         */
        public Builder(A3LSignInOptions a3lSignInOptions) {
            this.scopeSet = new HashSet<>(a3lSignInOptions.scopes);
            this.idTokenRequested = a3lSignInOptions.idTokenRequested;
            this.serverClientId = a3lSignInOptions.serverClientId;
            this.account = a3lSignInOptions.account;
            this.hostedDomain = a3lSignInOptions.hostedDomain;
        }

        public final A3LSignInOptions.Builder requestId() {
            scopeSet.add(OPENID);
            return this;
        }

        public final A3LSignInOptions.Builder requestEmail() {
            scopeSet.add(EMAIL);
            return this;
        }

        public final A3LSignInOptions.Builder requestProfile() {
            scopeSet.add(PROFILE);
            return this;
        }

        /**
         * Only records the flag and client ID. The openid scope and the A3LAuth update happen in
         * build.
         */
        public final A3LSignInOptions.Builder requestIdToken(@NonNull String serverClientId) {
            idTokenRequested = true;
            this.serverClientId = serverClientId;
            return this;
        }

        public final A3LSignInOptions.Builder requestScopes(Scope scope, Scope... scopes) {
            scopeSet.add(scope);
            scopeSet.addAll(Arrays.asList(scopes));
            return this;
        }

        public final A3LSignInOptions.Builder setAccountName(@NonNull String accountName) {
            account = new Account(accountName, GOOGLE_ACCOUNT_TYPE);
            return this;
        }

        public final A3LSignInOptions.Builder setHostedDomain(@NonNull String hostedDomain) {
            this.hostedDomain = hostedDomain;
            return this;
        }

        /**
         * With an ID token requested, the openid scope is added and the client ID is pushed to
         * A3LAuth when no account is set or at least one scope exists. For example, requestIdToken
         * plus setAccountName with no scopes skips both steps.
         */
        public final A3LSignInOptions build() {
            if(idTokenRequested && (account == null || !scopeSet.isEmpty())) {
                requestId(); // OPEN-ID scope is required to have idToken in response
                A3LAuth.setServerClientId(serverClientId);
            }
            return new A3LSignInOptions(this);
        }
    }
}
