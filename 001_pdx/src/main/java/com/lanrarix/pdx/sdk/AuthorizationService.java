/*
 * Obtains and caches an OAuth bearer token with the client-credentials grant. checkToken is the
 * entry point: it returns the cached token while it is non-empty and unexpired, and otherwise
 * calls requestToken. requestToken posts the grant with HTTP Basic credentials built from the api
 * key and shared secret. The post goes through the injected client, or through a proxy client when
 * proxy info is given. A 200 reply with a non-empty access_token updates the token and its expiry;
 * any other outcome raises DataDeliveryClientException.
 */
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
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthorizationService {

	/**
	 * Default endpoint, replaced by the four-argument constructor or the setter; requestToken
	 * reads it on each call, so a change applies from the next refresh.
	 */
	private String oauthEndpointURL = "https://api.dataservice.example/oauth/token";
	private static Logger logger = LoggerFactory.getLogger(AuthorizationService.class);
	private String apiKey;
	private String sharedSecret;

	private CloseableHttpClient client;
	/**
	 * Built by the first token request made with proxy info, and reused by the later ones.
	 */
	private CloseableHttpClient proxyClient;
	/**
	 * Starts empty with a null expiry, so the first checkToken always requests a token; token and
	 * tokenExpiration together form the cache.
	 */
	private  String token = "";
	private  LocalDateTime tokenExpiration;

	public AuthorizationService(String apiKey, String sharedSecret, CloseableHttpClient client) {
		super();
		this.apiKey = apiKey;
		this.client = client;
		this.sharedSecret = sharedSecret;
	}

	public AuthorizationService(String apiKey, String sharedSecret, CloseableHttpClient client, String oauthEndpointURL) {
		super();
		this.apiKey = apiKey;
		this.client = client;
		this.sharedSecret = sharedSecret;
		this.oauthEndpointURL = oauthEndpointURL;
	}

	public String getOauthEndpointURL() {
		return oauthEndpointURL;
	}

	public void setOauthEndpointURL(String oauthEndpointURL) {
		this.oauthEndpointURL = oauthEndpointURL;
	}

	/**
	 * Package-private; isBefore is strict, so a token whose expiry equals the current instant is
	 * still returned.
	 */
	String checkToken(ProxyConnectionInfo proxyInfo) throws DataDeliveryClientException {
		if (token == null || token.isEmpty() || tokenExpiration == null ||
				tokenExpiration.isBefore(LocalDateTime.now())) {
			requestToken(proxyInfo);
		}
		return token;
	}

	private void requestToken(ProxyConnectionInfo proxyInfo) throws DataDeliveryClientException {
		HttpResponse response = null;
		HttpPost postRequest = new HttpPost(oauthEndpointURL);
		BasicNameValuePair basicNameValuePair =new BasicNameValuePair("grant_type", "client_credentials");
		List< BasicNameValuePair> lst= new ArrayList< BasicNameValuePair>();
		UrlEncodedFormEntity urlEncodedEntity =  null;
		lst.add(basicNameValuePair);

		try {
			urlEncodedEntity = new UrlEncodedFormEntity(lst);
		} catch (UnsupportedEncodingException e) {
			throw new DataDeliveryClientException("UnSupported Encoding Exception.");
		}
		postRequest.setEntity(urlEncodedEntity);
		// Basic scheme: for key k and secret s the header value is "Basic " followed by the Base64
		// of "k:s".
		postRequest.addHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString((apiKey + ":" + sharedSecret).getBytes()));
		try {
			if (null != proxyInfo) {
				response = getTokenViaProxy(proxyInfo, postRequest);
			} else {
				response = client.execute(postRequest);
			}
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending oauth request to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending oauth request to server. Details : " + e.getMessage());
		}
		// Only status 200 is accepted; any other status skips parsing and falls through to consume
		// the body and throw.
		if (response.getStatusLine().getStatusCode() == 200) {
			String body = null;
			try {
				body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response for oauth request. Details : " + e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response for oauth request. Details : " + e.getMessage());
			}
			if (logger.isDebugEnabled()) {
				logger.debug("Response received from auth endpoint.");
			}

			JSONObject json = new JSONObject(body);
			String access_token = json.getString("access_token");
			if (access_token != null && !access_token.isEmpty()) {
				token = access_token;
				// expiresIn is read as seconds, so 3600 sets the expiry one hour ahead; if the
				// field is absent optLong yields 0 and the next check requests a new token.
				tokenExpiration = LocalDateTime.now().plusSeconds(json.optLong("expiresIn"));
				return;
			}
		}
		// Consumes the entity so its stream is closed and the connection can be released before
		// the exception is thrown.
		EntityUtils.consumeQuietly(response.getEntity());
		throw new DataDeliveryClientException("Authorization failed, please check your api key / shared secret / username and password.");
	}

	/**
	 * Sends the post through the proxy host and port; when both user name and password are set,
	 * credentials are scoped to that same host and port.
	 */
	private HttpResponse getTokenViaProxy(ProxyConnectionInfo proxyInfo, HttpPost postRequest) throws IOException,
			ClientProtocolException {
		HttpHost proxy = new HttpHost(proxyInfo.getHostName(), proxyInfo.getProxyPort());
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
		// A new context and empty auth cache are built on each call, so no preemptive proxy auth
		// state carries over between token requests.
		HttpClientContext context = HttpClientContext.create();
		AuthCache authCache = new BasicAuthCache();
		context.setAuthCache(authCache);
		if (null != proxyInfo.getUserName() && null != proxyInfo.getPassword()) {
			CredentialsProvider credsProvider = new BasicCredentialsProvider();
			credsProvider.setCredentials(
					new AuthScope(proxyInfo.getHostName(),
							proxyInfo.getProxyPort()),
					new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword()));
			context.setCredentialsProvider(credsProvider);
			// proxyClient is only built while null, so the route planner and default credentials
			// of the first proxy call stay in the client; later calls still pass their credentials
			// through the per-call context.
			if (null == proxyClient) proxyClient = HttpClients.custom().setDefaultCredentialsProvider(credsProvider).setRoutePlanner(routePlanner).build();
		}else {
			if (null == proxyClient) proxyClient = HttpClients.custom().setRoutePlanner(routePlanner).build();
		}
		return proxyClient.execute(postRequest,context);
	}

}
