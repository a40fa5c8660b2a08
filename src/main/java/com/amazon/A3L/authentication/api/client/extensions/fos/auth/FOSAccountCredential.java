package com.amazon.A3L.authentication.api.client.extensions.fos.auth;

import android.accounts.Account;
import android.content.Context;
import android.util.Log;

import com.amazon.A3L.authentication.api.client.extensions.fos.auth.oauth2.FOSCredentials;
import com.amazon.A3L.authentication.api.client.extensions.fos.auth.oauth2.FOSCredentialsHelper;
import com.amazon.A3L.authentication.api.signin.A3LSignInAccount;
import com.amazon.A3L.authentication.appauth.AuthStateManager;
import com.amazon.A3L.authentication.common.api.Scope;
import com.google.api.client.http.HttpHeaders;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpUnsuccessfulResponseHandler;
import com.google.api.client.util.BackOff;
import com.google.api.client.util.Joiner;
import com.google.api.client.util.Preconditions;
import com.google.api.client.util.Sleeper;
import com.google.auth.Credentials;
import com.google.auth.oauth2.AccessToken;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * This class sets headers on outgoing requests and also handles failed responses. initialize
 * registers it as the handler, so a rejected token can be refreshed and the request retried.
 */
public class FOSAccountCredential implements
        HttpRequestInitializer, HttpUnsuccessfulResponseHandler {
    private final Context context;
    private final String scope;
    private String accountName;
    private Account selectedAccount;
    private final Credentials credentials;
    /**
     * Matches an error=invalid_token parameter. Quotes are optional and spaces are allowed around
     * '='. It is used with find, so it can appear anywhere in the challenge.
     */
    private static final Pattern INVALID_TOKEN_ERROR = Pattern.compile("\\s*error\\s*=\\s*\"?invalid_token\"?");

    private Sleeper sleeper = Sleeper.DEFAULT;
    private BackOff backOff;

    public FOSAccountCredential(Context context, String scope) {
        // Takes a snapshot of the stored token. The expiry is unboxed into a Date, so a null
        // expiry throws NullPointerException here.
        String accessToken = new String(AuthStateManager.getAccessToken());
        Long accessTokenExpiresAt = AuthStateManager.getAccessTokenExpiresAt();
        FOSCredentialsHelper fosCredentialsHelper = new FOSCredentialsHelper();

        credentials = new FOSCredentials(fosCredentialsHelper, new AccessToken(accessToken,
                new Date(accessTokenExpiresAt)));
        this.context = context;
        this.scope = scope;
    }

    /**
     * Returns an instance of a new credential using the specified scope to request authorization
     * for.
     *
     * @param context context.
     * @param scopes The scopes of the API(s) the app will be requesting authorization for. Only
     *               scopes that are part of the granted scopes are kept, see {@link Scope}.
     */
    public static FOSAccountCredential usingOAuth2(Context context, Collection<String> scopes) {
        // Rejects a null or empty collection. If every requested scope is then filtered out, the
        // scope string is just "oauth2: " with nothing after it.
        Preconditions.checkArgument(scopes != null && scopes.iterator().hasNext());
        // A signed-in account is required here: a null account fails on getGrantedScopes.
        A3LSignInAccount account = AuthStateManager.getA3LSignInAccount();
        Set<Scope> grantedScopes = account.getGrantedScopes();
        // Example: requesting ["a", "b"] when only "a" was granted gives "oauth2: a".
        String scope = "oauth2: " + Joiner.on(' ').join(getFinalScopes(scopes, grantedScopes));
        return new FOSAccountCredential(context, scope);
    }

    /**
     * Sets selected account.
     *
     * <p>
     * The account is only accepted if it matches the signed in account.
     * </p>
     */
    public FOSAccountCredential setSelectedAccount(Account account) {
        A3LSignInAccount currentAccount = AuthStateManager.getA3LSignInAccount();
        if (currentAccount != null) {
            // A rejected account leaves the earlier selection unchanged.
            if (currentAccount.getAccount().equals(account)) {
                selectedAccount = account;
            } else {
                Log.e("A3LAuthentication", "The given account does not match the signed in account.");
            }
        } else {
            Log.e("A3LAuthentication", "No signed in account found.");
        }
        return this;
    }

    /**
     * Sets selected account name.
     *
     * @param accountName account name; only accepted if it matches the signed in account name
     */
    public FOSAccountCredential setSelectedAccountName(String accountName) {
        A3LSignInAccount currentAccount = AuthStateManager.getA3LSignInAccount();
        if (currentAccount != null) {
            // A null or mismatched name is rejected, and the earlier name is kept.
            if (currentAccount.getAccount().name.equals(accountName)) {
                this.accountName = accountName;
            } else {
                Log.e("A3LAuthentication", "The given account name does not match the signed in account name.");
            }
        } else {
            Log.e("A3LAuthentication", "No signed in account found.");
        }

        return this;
    }

    /**
     * Returns the context of the application that is using this class.
     */
    public final Context getContext() {
        return context;
    }

    /**
     * Returns the Authorization scope.
     */
    public final String getScope() {
        return scope;
    }

    /**
     * Returns an array holding only the selected account.
     */
    public final Account[] getAllAccounts() {
        // The array always has length one. Its element is null if no account was accepted.
        return new Account[] {selectedAccount};
    }

    /**
     * Returns the selected account or {@code null} for none.
     */
    public final Account getSelectedAccount() {
        return selectedAccount;
    }

    /**
     * Returns the I/O exponential back-off.
     */
    public BackOff getBackOff() {
        return backOff;
    }

    /**
     * Sets the I/O exponential back-off or {@code null} for none.
     */
    public FOSAccountCredential setBackOff(BackOff backOff) {
        this.backOff = backOff;
        return this;
    }

    /**
     * Returns the Sleeper.
     */
    public final Sleeper getSleeper() {
        return sleeper;
    }

    /**
     * Sets the Sleeper.
     */
    public final FOSAccountCredential setSleeper(Sleeper sleeper) {
        this.sleeper = Preconditions.checkNotNull(sleeper);
        return this;
    }

    /**
     * Returns the name of the selected account or {@code null} for none.
     */
    public final String getSelectedAccountName() {
        return accountName;
    }

    /**
     * Reads the shared stored token instead of this credential's copy, so it reflects refreshes
     * made anywhere.
     */
    public String getToken(){
        return new String(AuthStateManager.getAccessToken());
    }
    @Override
    public void initialize(HttpRequest request)
            throws IOException {
        // The handler is registered before the early returns, so even requests sent without auth
        // headers can trigger a refresh on 401.
        request.setUnsuccessfulResponseHandler(this);
        if (!credentials.hasRequestMetadata()) {
            return;
        }
        HttpHeaders requestHeaders = request.getHeaders();
        URI uri = null;
        if (request.getUrl() != null) {
            uri = request.getUrl().toURI();
        }
        Map<String, List<String>> credentialHeaders = credentials.getRequestMetadata(uri);
        if (credentialHeaders == null) {
            return;
        }
        for (Map.Entry<String, List<String>> entry : credentialHeaders.entrySet()) {
            String headerName = entry.getKey();
            // Each header's values are copied into a new list. put replaces any existing header
            // with the same name.
            List<String> requestValues = new ArrayList<String>();
            requestValues.addAll(entry.getValue());
            requestHeaders.put(headerName, requestValues);
        }
    }

    @Override
    public boolean handleResponse(
            HttpRequest request, HttpResponse response, boolean supportsRetry) {
        boolean bearer = false;
        boolean refreshToken = false;
        // Only the first Bearer challenge is inspected. A refresh happens only if that challenge
        // names invalid_token.
        List<String> authenticateList = response.getHeaders().getAuthenticateAsList();
        if (authenticateList != null) {
            for (String current : authenticateList) {
                if (current.startsWith("Bearer ")) {
                    bearer = true;
                    refreshToken = INVALID_TOKEN_ERROR.matcher(current).find();
                    break;
                }
            }
        } else {
            Log.d("A3LAuthentication", "No entries with Bearer value in header.");
        }

        // With no Bearer challenge, a 401 status alone triggers the refresh.
        if (!bearer) {
            refreshToken = response.getStatusCode() == 401;
        }

        // Refresh the AccessToken and reinitiate the request.
        if (refreshToken) {
            // After the refresh, initialize applies the new headers, and returning true asks the
            // client to retry. Only IOException is caught; a refresh failure thrown as
            // RuntimeException propagates.
            try {
                credentials.refresh();
                initialize(request);
                return true;
            } catch (IOException exception) {
                Log.e("A3LAuthentication", "unable to refresh token", exception);
            }
        }
        return false;
    }

    //Helper method to return the final scope for the OAuth token
    private static Collection<String> getFinalScopes(Collection<String> scopes, Set<Scope> grantedScopes) {
        // Granted scopes are compared by their toString form. The requested order and any
        // duplicates are kept.
        Set<String> grantedScopesStr = new HashSet<>();
        for (Scope scope : grantedScopes) {
            grantedScopesStr.add(scope.toString());
        }

        Collection<String> credentialScopes = new ArrayList<>();
        for (String scope : scopes) {
            if (grantedScopesStr.contains(scope)) {
                credentialScopes.add(scope);
            } else {
                Log.e("A3LAuthentication", "The scope: " + scope + " is not part of granted scopes");
            }
        }
        return credentialScopes;
    }
}
