package com.lanrarix.pdx.sdk;

import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.ProxyConnectionInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Acquires authorization tokens for DataDeliveryService
 *
 */
public class AuthorizationService {
	private String oauthEndpointURL = "https://api.lanrarix.com/oauth/token";
	private static Logger logger = LogManager.getLogger(AuthorizationService.class);
	private String apiKey;
	private String sharedSecret;
	private CloseableHttpClient client;
	/**
	 * Built by the first token request made with proxy info, and reused by the later ones.
	 */
	private CloseableHttpClient proxyClient;
	/**
	 * The token starts empty, so the first checkToken always requests one.
	 */
	private String token = "";
	private LocalDateTime tokenExpiration;

	/**
	 * Initialize a new instance of AuthorizationService
	 * 
	 * @param apiKey       API key used for basic authentication
	 * @param sharedSecret Shared secret used for basic authentication
	 * @param client       HttpClient object used to send oauth requests
	 */
	public AuthorizationService(String apiKey, String sharedSecret, CloseableHttpClient client) {
		this.apiKey = apiKey;
		this.client = client;
		this.sharedSecret = sharedSecret;
	}

	/**
	 * Initialize a new instance of AuthorizationService
	 * 
	 * @param apiKey           API key used for basic authentication
	 * @param sharedSecret     Shared secret used for basic authentication
	 * @param client           HttpClient object used to send oauth requests
	 * @param oauthEndpointURL An endpoint for authorization can be specified
	 */
	public AuthorizationService(String apiKey, String sharedSecret, CloseableHttpClient client,
			String oauthEndpointURL) {
		this.apiKey = apiKey;
		this.client = client;
		this.sharedSecret = sharedSecret;
		this.oauthEndpointURL = oauthEndpointURL;
	}

	public String getOauthEndpointURL() {
		return oauthEndpointURL;
	}

	public void setOauthEndpointURL(String oauthEndpointURL) {
		// The endpoint is read on each token request, so a change applies from the next refresh.
		this.oauthEndpointURL = oauthEndpointURL;
	}

	/**
	 * Checks if the authorization token has expired, refreshes if expired
	 * 
	 * @return The authorization token
	 * @throws DataDeliveryClientException if a new token cannot be obtained
	 */
	String checkToken(ProxyConnectionInfo proxyInfo) throws DataDeliveryClientException {
		// A new token is requested when none is held or its expiry has passed. There is no
		// early-refresh margin, so a token only moments from expiry is still returned as valid.
		if (token == null || token.isEmpty() || tokenExpiration == null || tokenExpiration.isBefore(LocalDateTime.now())) {
			requestToken(proxyInfo);
		}
		return token;
	}

	/**
	 * Sends an authorization request to the authorization endpoint. Upon
	 * successfully receiving a token, the token is stored and time of expiration is
	 * computed from the expiresIn attribute of the response.
	 * 
	 * @throws DataDeliveryClientException if the request fails or no token is returned
	 */
	private void requestToken(ProxyConnectionInfo proxyInfo) throws DataDeliveryClientException {
		HttpResponse response = null;
		HttpPost postRequest = new HttpPost(oauthEndpointURL);
		BasicNameValuePair basicNameValuePair = new BasicNameValuePair("grant_type", "client_credentials");
		List<BasicNameValuePair> lst = new ArrayList<BasicNameValuePair>();
		UrlEncodedFormEntity urlEncodedEntity = null;
		lst.add(basicNameValuePair);
		try {
			urlEncodedEntity = new UrlEncodedFormEntity(lst);
		} catch (UnsupportedEncodingException e) {
			throw new DataDeliveryClientException("UnSupported Encoding Exception.");
		}
		postRequest.setEntity(urlEncodedEntity);
		postRequest.addHeader("Authorization",
				"Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + sharedSecret).getBytes()));

		try {
			// When proxyInfo is null, the client given at construction is used.
			if (null != proxyInfo) {
				response = getTokenViaProxy(proxyInfo, postRequest);
			} else {
				response = client.execute(postRequest);
			}

		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException(
					"ClientProtocolException raised while sending oauth request to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException(
					"IOException riased while sending oauth request to server. Details : " + e.getMessage());
		}

		// Only status 200 counts as success. Any other code, including other 2xx codes, is
		// reported as an authorization failure.
		if (response.getStatusLine().getStatusCode() == 200) {
			String body = null;
			try {
				body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException(
						"ParseException riased while parsing response for oauth request. Details : " + e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException(
						"IOException riased while parsing response for oauth request. Details : " + e.getMessage());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Response received from auth endpoint.");
			}
			JSONObject json = new JSONObject(body);
			// getString throws an unchecked JSONException when "access_token" is missing or not a
			// string. That case does not reach the check below.
			String access_token = json.getString("access_token");
			if (access_token != null && !access_token.isEmpty()) {
				token = access_token;
				// optLong yields 0 when "expiresIn" is absent or not numeric, so the expiry
				// becomes now and the next checkToken fetches again. For example, expiresIn 3600
				// keeps the token for one hour.
				tokenExpiration = LocalDateTime.now().plusSeconds(json.optLong("expiresIn"));
			} else {
				throw new DataDeliveryClientException(
						"Authorization failed, please check your api key / shared secret / username and password.");

			}
		} else {
			EntityUtils.consumeQuietly(response.getEntity());
			throw new DataDeliveryClientException(
					"Authorization failed, please check your api key / shared secret / username and password.");
		}
	}

	/**
	 * Sends the token request through the given proxy, with a client routed via that
	 * proxy that the first such request builds.
	 */
	private HttpResponse getTokenViaProxy(ProxyConnectionInfo proxyInfo, HttpPost postRequest)
			throws IOException, ClientProtocolException {
		HttpHost proxy = new HttpHost(proxyInfo.getHostName(), proxyInfo.getProxyPort());
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		HttpClientContext context = HttpClientContext.create();
		AuthCache authCache = new BasicAuthCache();
		context.setAuthCache(authCache);
		if (null != proxyInfo.getUserName() && null != proxyInfo.getPassword()) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			// The credentials are scoped to the proxy's host and port, so they are offered only to
			// the proxy and not to the token endpoint.
			credsProvider.setCredentials(new AuthScope(proxyInfo.getHostName(), proxyInfo.getProxyPort()),
					new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword()));
			context.setCredentialsProvider(credsProvider);
			if (null == proxyClient) proxyClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setRoutePlanner(routePlanner).build();
		} else {
			if (null == proxyClient) proxyClient = HttpClients.custom().setRoutePlanner(routePlanner).build();
		}
		return proxyClient.execute(postRequest, context);
	}

}
