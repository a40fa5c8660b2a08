package com.amazon.A3L.authentication.appauth;

import android.net.Uri;

import com.amazon.A3L.authentication.api.signin.A3LSignInOptions;
import com.amazon.A3L.authentication.common.Scopes;
import com.amazon.A3L.authentication.util.A3LAuthenticationConstants;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.ResponseTypeValues;

/**
 * Translates A3LSignInOptions into an AppAuth AuthorizationRequest for Google's endpoints.
 */
public class AppAuthSignInOptionsHelper {

    private static final String HOSTED_DOMAIN = "hd";

    /**
     * Builds the request on the configuration that A3LAuth.init keeps. Scopes are always set.
     * Domain and account are added only when present.
     */
    public AuthorizationRequest fetchAuthorizationRequest(A3LSignInOptions a3LSignInOptions) {
        final String appClientId = AuthStateManager.getAppClientId();
        final AuthorizationRequest.Builder authorizationRequestBuilder =
                new AuthorizationRequest.Builder(
                        AuthStateManager.getCurrentState().getAuthorizationServiceConfiguration(),
                        appClientId + A3LAuthenticationConstants.CLIENT_ID_SUFFIX,
                        ResponseTypeValues.CODE,
                        Uri.parse(A3LAuthenticationConstants.REDIRECT_URI_PREFIX + appClientId
                                + A3LAuthenticationConstants.REDIRECT_URI_SUFFIX));

        setScopes(authorizationRequestBuilder, a3LSignInOptions);
        setHostedDomain(authorizationRequestBuilder, a3LSignInOptions);
        setAccount(authorizationRequestBuilder, a3LSignInOptions);

        return authorizationRequestBuilder.build();
    }

    private static void setScopes(
            AuthorizationRequest.Builder authorizationRequestBuilder,
            A3LSignInOptions a3LSignInOptions) {
        // openid always comes first, as in the Google twin; the set drops a repeated openid.
        final Set<String> scopes = new LinkedHashSet<>();
        scopes.add(Scopes.OPENID);
        scopes.addAll(a3LSignInOptions.getScopeStrings());
        authorizationRequestBuilder.setScopes(scopes);
    }

    private static void setHostedDomain(
            AuthorizationRequest.Builder authorizationRequestBuilder,
            A3LSignInOptions a3LSignInOptions) {
        if (a3LSignInOptions.getHostedDomain() != null) {
            authorizationRequestBuilder.setAdditionalParameters(
                    Collections.singletonMap(HOSTED_DOMAIN, a3LSignInOptions.getHostedDomain()));
        }
    }

    private static void setAccount(
            AuthorizationRequest.Builder authorizationRequestBuilder,
            A3LSignInOptions a3LSignInOptions) {
        // Only the account name is passed on, as the login hint.
        if (a3LSignInOptions.getAccount() != null) {
            authorizationRequestBuilder.setLoginHint(a3LSignInOptions.getAccount().name);
        }
    }
}
