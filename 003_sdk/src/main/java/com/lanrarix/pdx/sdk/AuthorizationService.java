/*
 * Fetches and caches an OAuth bearer token for the Data Delivery API host. checkToken returns the
 * cached token and calls requestToken first when no token is held or it has expired. requestToken
 * posts a client_credentials grant with Basic credentials, reads access_token and expiresIn from
 * the JSON reply, and stores them in the token and tokenExpiration fields. Every failure reaches
 * the caller as a DataDeliveryClientException, except JSON read errors from org.json.
 */
package com.lanrarix.pdx.sdk;

import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

class AuthorizationService {
    private static final Logger logger = LogManager.getLogger(AuthorizationService.class);
    private final String apiKey;
    private final String sharedSecret;
    private final CloseableHttpClient client;
    private final HttpClientContext clientContext;

    private static final String endpointPath = "/oauth/token";
    private String token = "";
    /**
     * Stays null until the first successful requestToken, so the first checkToken always requests
     * a token.
     */
    private LocalDateTime tokenExpiration;

    AuthorizationService(String apiKey, String sharedSecret, CloseableHttpClient client, HttpClientContext clientContext) {
        this.apiKey = apiKey;
        this.client = client;
        this.sharedSecret = sharedSecret;
        this.clientContext = clientContext;
    }

    String checkToken(String apiHost) throws DataDeliveryClientException {
        // The token is refreshed only once the current time is past tokenExpiration; no margin is
        // subtracted, so a token close to expiry is still returned.
        if (token == null || token.isEmpty() || tokenExpiration == null || tokenExpiration.isBefore(LocalDateTime.now())) {
            requestToken(apiHost);
        }
        return token;
    }

    private void requestToken(String apiHost) throws DataDeliveryClientException {
        // The host is joined unchanged between the https scheme and /oauth/token, so apiHost must
        // not carry a scheme or trailing slash.
        HttpPost postRequest = new HttpPost("https://" + apiHost + endpointPath);
        BasicNameValuePair basicNameValuePair = new BasicNameValuePair("grant_type", "client_credentials");
        List<BasicNameValuePair> formParams = new ArrayList<>();
        formParams.add(basicNameValuePair);
        UrlEncodedFormEntity urlEncodedEntity;
        try {
            urlEncodedEntity = new UrlEncodedFormEntity(formParams);
        } catch (UnsupportedEncodingException e) {
            throw new DataDeliveryClientException("UnSupported Encoding Exception." , e);
        }
        postRequest.setEntity(urlEncodedEntity);

        // Credentials go as Base64 of apiKey:sharedSecret, encoded with the platform default
        // charset by getBytes().
        postRequest.addHeader("Authorization", "Basic "
                + Base64.getEncoder().encodeToString((apiKey + ":" + sharedSecret).getBytes()));

        HttpResponse response;
        try {
            // A context, when given, carries proxy credentials or the caller's own settings into
            // the token request.
            if(clientContext!=null)
                response = client.execute(postRequest,clientContext);
            else
                response = client.execute(postRequest);
        } catch (ClientProtocolException e) {
            throw new DataDeliveryClientException("ClientProtocolException raised while sending oauth request to server. Details : " + e.getMessage(),e);
        } catch (IOException e) {
            throw new DataDeliveryClientException("IOException raised while sending oauth request to server. Details : " + e.getMessage(),e);
        }

        // Only status 200 is read; any other status ends in the generic authorization failure.
        if (response.getStatusLine().getStatusCode() == 200) {
            String body;
            try {
                body = EntityUtils.toString(response.getEntity());
            } catch (ParseException e) {
                throw new DataDeliveryClientException("ParseException raised while parsing response for oauth request. Details : " + e.getMessage(), e);
            } catch (IOException e) {
                throw new DataDeliveryClientException("IOException raised while parsing response for oauth request. Details : " + e.getMessage(), e);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Response received from auth endpoint.");
            }
            JSONObject json = new JSONObject(body);
            // getString throws org.json's JSONException when access_token is missing, and that
            // exception is not wrapped.
            String accessToken = json.getString("access_token");
            if (accessToken == null || accessToken.isEmpty()) {
                throw new DataDeliveryClientException("Authorization failed, please check your api key / shared secret / username and password.");
            } else {
                token = accessToken;
                // optLong yields 0 when expiresIn is absent, so expiry equals now and the next
                // check requests a new token; with expiresIn 3600 the token is reused for one
                // hour.
                tokenExpiration = LocalDateTime.now().plusSeconds(json.optLong("expiresIn"));
            }
        } else {
            // The entity is consumed so its connection can be released before the exception is
            // thrown.
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("Authorization failed, please check your api key / shared secret / username and password.");
        }
    }
}
