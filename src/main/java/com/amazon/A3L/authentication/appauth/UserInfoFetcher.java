package com.amazon.A3L.authentication.appauth;

import android.net.Uri;

import com.amazon.A3L.authentication.api.signin.A3LSignInStatusCodes;
import com.amazon.A3L.authentication.common.api.APIException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

import okio.BufferedSource;
import okio.Okio;

/**
 * UserInfoFetcher fetches the user's profile information with the given access token and
 * clears the token afterwards
 */
public class UserInfoFetcher implements Callable<String> {
    /**
     * Shared with the caller and wiped after call, so an instance is single-use; a second call
     * sends zeros.
     */
    private final char[] accessToken;

    public UserInfoFetcher(char[] accessToken) {
        this.accessToken = accessToken;
    }

    /**
     * <p>
     * Fetches user information at the UserInfo URL.
     * </p>
     *
     * @return the response body
     */
    @Override
    public String call() throws APIException {
        try {
            HttpsURLConnection urlConnection = (HttpsURLConnection) DefaultConnectionBuilder.INSTANCE.openConnection(
                    Uri.parse(AuthenticationConstants.USER_INFO_URL));
            urlConnection.setRequestProperty(AuthenticationConstants.AUTHORIZATION, AuthenticationConstants.BEARER +
                    String.valueOf(accessToken));
            // A redirect response is returned as-is instead of being followed.
            urlConnection.setInstanceFollowRedirects(false);

            // For HTTP 4xx and 5xx getInputStream throws, so those statuses also end as
            // APIException NETWORK_ERROR.
            try (BufferedSource userInfo = Okio.buffer(Okio.source(urlConnection.getInputStream()))) {
                return userInfo.readString(StandardCharsets.UTF_8);
            }
        } catch (IOException ioEx) {
            throw new APIException(A3LSignInStatusCodes.NETWORK_ERROR,
                    A3LSignInStatusCodes.getStatusCodeString(A3LSignInStatusCodes.NETWORK_ERROR),
                    ioEx);
        } finally {
            // Runs on success and failure, and wipes the caller's array too.
            Arrays.fill(accessToken, '0');
        }
    }

}
