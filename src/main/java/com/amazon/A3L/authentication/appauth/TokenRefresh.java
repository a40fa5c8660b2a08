/*
 * Runs an OAuth refresh-token grant as a Callable. call opens an HTTPS POST to the token endpoint,
 * writes a form-encoded body of client_id, refresh_token and grant_type built from
 * AuthStateManager's app client id and refresh token, and returns the response lines joined
 * together. The refresh token must be set in AuthStateManager before call runs.
 */
package com.amazon.A3L.authentication.appauth;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.concurrent.Callable;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.connectivity.DefaultConnectionBuilder;

/**
 * TokenRefresh requests a new access token with the stored refresh token and returns
 * the raw response body
 */
public class TokenRefresh implements Callable<String> {

    /**
     * <p>
     * Refresh the token
     * </p>
     *
     * @return String
     */
    @Override
    public String call() throws IOException {
        // Declared outside the try so the finally block can close whichever streams were actually
        // opened.
        OutputStreamWriter out = null;
        InputStream in = null;
        String responseBody = "";
        try {
            HttpsURLConnection urlConnection = createURLConnection();
            String urlParameters = getUrlParameters();
            out = new OutputStreamWriter(
                    urlConnection.getOutputStream(), AuthenticationConstants.UTF8);
            out.write(urlParameters);
            out.flush();
            in = urlConnection.getInputStream();
            BufferedReader buffer = new BufferedReader(new InputStreamReader(in, AuthenticationConstants.UTF8),8);
            String result = null;
            // readLine drops line terminators, so the lines of the body are concatenated without
            // newlines.
            while ((result = buffer.readLine()) != null) {
                responseBody = responseBody + result;
            }
            return responseBody;

        } catch (IOException e) {
            Log.e("A3LAuthentication", e.getMessage());
            // The IOException, including the one getInputStream throws for an HTTP error status,
            // is rethrown unchecked, so callers see a RuntimeException (wrapped in
            // ExecutionException when run through an executor) rather than the declared
            // IOException.
            throw new RuntimeException(e);
        } finally {
            if (out != null) {
                out.close();
            }
            if (in != null) {
                in.close();
            }
        }
    }

    private HttpsURLConnection createURLConnection() throws IOException {
        Uri tokenEndpoint = Uri.parse(AuthenticationConstants.REFRESH_TOKEN_URL);
        // Uses AppAuth's default connection builder; the cast to HttpsURLConnection holds because
        // the token endpoint is an https URL.
        HttpsURLConnection urlConnection = (HttpsURLConnection) DefaultConnectionBuilder
                .INSTANCE.openConnection(tokenEndpoint);

        urlConnection.setRequestMethod(AuthenticationConstants.POST_REQUEST);
        urlConnection.setRequestProperty(
                AuthenticationConstants.CONTENT_TYPE, AuthenticationConstants.URL_ENCODED);
        urlConnection.setRequestProperty(
                AuthenticationConstants.REQUEST_ACCEPT, AuthenticationConstants.JSON_APPLICATION);
        // setDoOutput must be true before getOutputStream can write the form body; the request is
        // completed when the response stream is read in call.
        urlConnection.setDoOutput(true);
        urlConnection.connect();
        return urlConnection;
    }

    private String getUrlParameters() throws UnsupportedEncodingException {
        // The stored app client id has no domain suffix, so it is appended here; an id of 123
        // becomes 123.apps.googleusercontent.com.
        String clientId = AuthStateManager.getAppClientId() + ".apps.googleusercontent.com";
        String refreshToken = String.valueOf(AuthStateManager.getRefreshToken());

        StringBuilder stringBuilder = new StringBuilder();
        // Values are URL-encoded because the body is sent as application/x-www-form-urlencoded;
        // the grant_type value is a fixed literal left unencoded, giving
        // client_id=...&refresh_token=...&grant_type=refresh_token.
        stringBuilder.append(AuthenticationConstants.CLIENT_ID + AuthenticationConstants.EQUALS +
                encode(clientId));
        stringBuilder.append(AuthenticationConstants.AND);
        stringBuilder.append(AuthenticationConstants.REFRESH_TOKEN + AuthenticationConstants.EQUALS +
                encode(refreshToken));
        stringBuilder.append(AuthenticationConstants.AND);
        stringBuilder.append(AuthenticationConstants.GRANT_TYPE + AuthenticationConstants.EQUALS +
                AuthenticationConstants.REFRESH_TOKEN);

        return stringBuilder.toString();
    }

    private String encode(String string) throws UnsupportedEncodingException {
        return URLEncoder.encode(string, AuthenticationConstants.UTF8);
    }

}
