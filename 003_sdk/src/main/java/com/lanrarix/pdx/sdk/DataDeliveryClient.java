package com.lanrarix.pdx.sdk;

import com.fasterxml.jackson.core.JacksonException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.DataDeliveriesSearchResult;
import com.lanrarix.pdx.sdk.models.ProductSubscription;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.UUID;

import org.apache.http.ConnectionClosedException;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Client for the Data Delivery API.
 * 
 */
public class DataDeliveryClient implements AutoCloseable {
	
	private static final Logger logger = LogManager.getLogger(DataDeliveryClient.class);

	private final AuthorizationService authService;
	private final ObjectMapper jsonMapper = new ObjectMapper();
	private final String appId;
	private final PoolingHttpClientConnectionManager connectionManager;
	private final CloseableHttpClient client;
	private final HttpClientContext userClientContext;
	/**
	 * True only when this instance built the client and its pool. A client supplied by the caller
	 * is never closed here.
	 */
	private final boolean shouldClose;
	
	/**
	 * Read each time a request is built, so setApiHost affects only requests made afterwards,
	 * including token requests.
	 */
	private String apiHost = "api.data-delivery.example";

	/**
	 * Set only when a proxy URL comes with both a username and a password. Otherwise they stay
	 * null and proxy contexts carry no credentials.
	 */
	private BasicAuthCache basicAuthCache;
	private BasicCredentialsProvider basicAuthCredentialsProvider;
	private boolean isClosed = false;
	/**
	 * Only set when the client is built internally, so it is never true together with a
	 * caller-supplied context.
	 */
	private boolean hasProxy = false;
	
	public DataDeliveryClient(String apiKey, String sharedSecret, String appId) throws DataDeliveryClientException {
		this(null, null, apiKey, sharedSecret, appId, null, null, null);
	}
	
	public DataDeliveryClient(String apiKey, String sharedSecret, String appId, URL proxyUrl, String proxyUserName, String proxyPassword) throws DataDeliveryClientException {
		this(null, null, apiKey, sharedSecret, appId, proxyUrl, proxyUserName, proxyPassword);
	}

	public DataDeliveryClient(String apiKey, String sharedSecret, String appId, CloseableHttpClient client, HttpClientContext clientContext) throws DataDeliveryClientException {
		this(client, clientContext, apiKey, sharedSecret, appId, null, null, null);
	}

	/**
	 * Shared constructor. Every argument check throws before any HTTP client or pool exists, so a
	 * rejected call leaves nothing to close. Whitespace-only values count as blank.
	 */
	private DataDeliveryClient(CloseableHttpClient client, HttpClientContext clientContext, String apiKey, String sharedSecret, String appId, URL proxyUrl, String proxyUserName, String proxyPassword) throws DataDeliveryClientException {
		this.appId = appId;
		
		if(sharedSecret == null || "".equalsIgnoreCase(sharedSecret.trim())) {
			throw new DataDeliveryClientException("The argument sharedSecret is mandatory in the DataDeliveryClient and cannot be null or blank.");
		}
		
		if(apiKey == null || "".equalsIgnoreCase(apiKey.trim())) {
			throw new DataDeliveryClientException("The argument apiKey is mandatory in the DataDeliveryClient and cannot be null or blank.");
		}
		
		// Jdk8Module adds mapping for Optional types. Unknown JSON properties are ignored, so
		// extra response fields do not fail parsing.
		jsonMapper.registerModule(new Jdk8Module());
		jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

		if(this.appId == null || "".equalsIgnoreCase(this.appId.trim())) {
			throw new DataDeliveryClientException("The argument appId is mandatory in the DataDeliveryClient and cannot be null or blank.");
		}
		
		if(client == null) {
			HttpClientBuilder builder;
			if(proxyUrl != null) {
				builder = createProxyClientBuilder(proxyUserName, proxyPassword, proxyUrl);
				hasProxy = true;
			} else {
				builder = HttpClients.custom();
			}
			
			connectionManager = new PoolingHttpClientConnectionManager();
			// Caps the pool at 10 connections in total and 10 per route. Further concurrent
			// requests wait for a free connection.
			connectionManager.setMaxTotal(10);
			connectionManager.setDefaultMaxPerRoute(10);
			this.client = builder.setConnectionManager(connectionManager).build();
			this.userClientContext = null;
			this.shouldClose = true;
		} else {
			this.shouldClose = false;
			this.connectionManager = null;
			this.client = client;
			this.userClientContext = clientContext;
		}

		// The auth service gets the caller's context if one was given, otherwise a proxy context,
		// otherwise none. This proxy context is created once and reused for every token request,
		// while API calls get a fresh one per request.
		HttpClientContext context = null;
		if(null != this.userClientContext) {
			context = this.userClientContext;
		} else if(hasProxy) {
			context = createProxyContext();
		}
		authService = new AuthorizationService(apiKey, sharedSecret, this.client, context);
	}
	
	public String getApiHost() {
		return apiHost;
	}

	public void setApiHost(String value) {
		apiHost = value;
	}

	/**
	 * Get products which are available for current client in the Data Delivery API.
	 * @return list of available products
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
	public List<ProductSubscription> getAvailableProducts() throws DataDeliveryClientException {
		HttpGet request = createApiGetRequest("/digitalDeliveryServices/v1/client/userSubscribedProducts");
		return execute(request, new TypeReference<List<ProductSubscription>>(){});
	}
	
	/**
	 * Get a paginated list of StageDeliveries, given a product name that is accessible to the user.<br/>
	 * The list is search result should not be cached, while it's page result can be cached and used.<br/>
	 * The page deliveries are sorted by ReleaseDate (latest first).<br/>
	 * If the requested page is less than 1 or greater than the number of pages in the search result, it returns in a search with no result.
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
	public DataDeliveriesSearchResult getDeliveries(String productName, int pageNumber, String rosterGranularity, String geography) throws DataDeliveryClientException {
		// Same as passing no release-date filter and no data format.
		return this.getDeliveries(productName, pageNumber, rosterGranularity, geography, null);	
	}

	/**
	 * Get a paginated list of StageDeliveries, given a product name that is accessible to the user and release date filter on which the deliveries are fetched.<br/>
	 * The list is search result should not be cached, while it's page result can be cached and used.<br/>
	 * The page deliveries are sorted by ReleaseDate (latest first).<br/>
	 * If the requested page is less than 1 or greater than the number of pages in the search result, it returns in a search with no result.
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @param minReleaseDate only data deliveries with ReleaseDate is later than given minReleaseDate would be returned in the result
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
    	public DataDeliveriesSearchResult getDeliveries(String productName, int pageNumber, String rosterGranularity, String geography, Temporal minReleaseDate) throws DataDeliveryClientException {
    		return this.getDeliveries(productName, pageNumber, rosterGranularity, geography, minReleaseDate,null);
    	}
	
	/**
	 * Get a paginated list of StageDeliveries, given a product name that is accessible to the user and release date filter on which the deliveries are fetched.<br/>
	 * The list is search result should not be cached, while it's page result can be cached and used.<br/>
	 * The page deliveries are sorted by ReleaseDate (latest first).<br/>
	 * If the requested page is less than 1 or greater than the number of pages in the search result, it returns in a search with no result.
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @param minReleaseDate only data deliveries with ReleaseDate is later than given minReleaseDate would be returned in the result
	 * @param dataFormat data format for which the deliveries are needed
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
    	public DataDeliveriesSearchResult getDeliveries(String productName, int pageNumber, String rosterGranularity, String geography, Temporal minReleaseDate, String dataFormat) throws DataDeliveryClientException {
    		URIBuilder builder = new URIBuilder().setPath("pdx/api/public/sdk/v1/data-deliveries")
    				.setParameter("ProductName", productName)
					.setParameter("Geography", geography)
					.setParameter("RosterGranularity", rosterGranularity)
    				.setParameter("PageNumber", String.valueOf(pageNumber));
    		if (minReleaseDate != null) {
    			// ISO_DATE writes only the date, plus an offset if the value carries one; a
    			// LocalDate gives yyyy-MM-dd. A Temporal without date fields, such as Instant,
    			// makes format throw an unchecked DateTimeException that is not wrapped.
    			builder.setParameter("LaterThanDate", DateTimeFormatter.ISO_DATE.format(minReleaseDate));
    		}
            // A null or blank data format omits the parameter instead of sending an empty value.
            if(dataFormat != null && !dataFormat.trim().isEmpty()) {
                builder.setParameter("DataFormat", dataFormat);
            }
    		HttpGet request = this.createApiGetRequest(builder);
    		return this.execute(request, new TypeReference<DataDeliveriesSearchResult>(){});
    	}
	
	/**
	 * Get a paginated list of StageDeliveries, given a product name that is accessible to the user and release date filter on which the deliveries are fetched.<br/>
	 * The list is search result should not be cached, while it's page result can be cached and used.<br/>
	 * The page deliveries are sorted by ReleaseDate (latest first).<br/>
	 * If the requested page is less than 1 or greater than the number of pages in the search result, it returns in a search with no result.
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @param minReleaseDate only data deliveries with ReleaseDate is later than given minReleaseDate would be returned in the result
	 * @param useMyConfiguredPreference whether the user's configured preference should be applied
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 *
	 */
	public DataDeliveriesSearchResult getDeliveries(String productName, int pageNumber, String rosterGranularity, String geography, Temporal minReleaseDate, boolean useMyConfiguredPreference) throws DataDeliveryClientException {
    		URIBuilder builder = new URIBuilder().setPath("pdx/api/public/sdk/v1/data-deliveries")
    				.setParameter("ProductName", productName)
					.setParameter("Geography", geography)
					.setParameter("RosterGranularity", rosterGranularity)
    				.setParameter("PageNumber", String.valueOf(pageNumber));
    		if (minReleaseDate != null) {
    			builder.setParameter("LaterThanDate", DateTimeFormatter.ISO_DATE.format(minReleaseDate));
    		}
			// Preference is sent only when true; false omits the parameter entirely.
			if(useMyConfiguredPreference){
				builder.setParameter("Preference", String.valueOf(true));
			}
            HttpGet request = this.createApiGetRequest(builder);
            return this.execute(request, new TypeReference<DataDeliveriesSearchResult>(){});
    	}
	
	/**
	 * Get a paginated list of Latest StageDeliveries, given a product name that is accessible to the user
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
		public DataDeliveriesSearchResult getLatestDeliveries(String productName, int pageNumber, String rosterGranularity, String geography) throws DataDeliveryClientException {
			// Defaults the preference to false, which is still sent explicitly.
			return this.getLatestDeliveries(productName, pageNumber, rosterGranularity, geography, false);
		}

	/**
	 * Get a paginated list of Latest StageDeliveries, given a product name that is accessible to the user
	 * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
	 * @param rosterGranularity user can choose type of roster to fetch
	 * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
	 * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
	 */
	public DataDeliveriesSearchResult getLatestDeliveries(String productName, int pageNumber, String rosterGranularity, String geography, boolean useMyConfiguredPreference) throws DataDeliveryClientException {
		// Unlike getDeliveries, this always sends Preference, as either "true" or "false".
		URIBuilder builder = new URIBuilder().setPath("pdx/api/public/sdk/v1/data-deliveries")
				.setParameter("ProductName", productName)
		.setParameter("Geography", geography)
				.setParameter("RosterGranularity", rosterGranularity)
				.setParameter("PageNumber", String.valueOf(pageNumber))
				.setParameter("ByLatest", "true")
				.setParameter("Preference", String.valueOf(useMyConfiguredPreference));

		HttpGet request = this.createApiGetRequest(builder);
		return this.execute(request, new TypeReference<DataDeliveriesSearchResult>(){});
	}

        /**
         * Get a paginated list of Latest StageDeliveries, given a product name that is accessible to the user
         * @param pageNumber The page number of the result that needs to be fetched. 1 for the first page, 2 for the second, and so on.
         * @param rosterGranularity user can choose type of roster to fetch
         * @param dataFormat data format for which the deliveries are needed
         * @return the requested page result, sorted by RosterGranularity that is provided with top most temporary count of records.
         * @throws DataDeliveryClientException thrown when an error occurs mapping the response or HTTP error code is returned by the Data Delivery API
         */
            public DataDeliveriesSearchResult getLatestDeliveries(String productName, int pageNumber, String rosterGranularity, String geography, String dataFormat) throws DataDeliveryClientException {
                // This overload sends no Preference parameter.
                URIBuilder builder = new URIBuilder().setPath("pdx/api/public/sdk/v1/data-deliveries")
                        .setParameter("ProductName", productName)
                        .setParameter("Geography", geography)
                        .setParameter("RosterGranularity", rosterGranularity)
                        .setParameter("PageNumber", String.valueOf(pageNumber))
                        .setParameter("ByLatest", "true");
                if(dataFormat != null && !dataFormat.trim().isEmpty()) {
                   builder.setParameter("DataFormat", dataFormat);
                }

                HttpGet request = this.createApiGetRequest(builder);
                return this.execute(request, new TypeReference<DataDeliveriesSearchResult>(){});
            }
	
	/**
	 * Downloads the StageFile and writes it to the given output stream.
	 * @param url the absolute HTTPS url to download the stage file.
	 * @param output OutputStream to write the downloaded content to.
	 * @throws DataDeliveryClientException 
	 */
    public void downloadProductFile(String url, OutputStream output) throws DataDeliveryClientException {
    	downloadProductFile(url, output, null, null);
    }
    
    /**
     * Downloads the StageFile and writes it to the given output stream.
     * 
     * @param  url the absolute HTTPS url to download the stage file.
     * @param  output OutputStream to save the downloaded content.
     * @param  callback callback to track progress of the file download
     * @throws DataDeliveryClientException 
     * 
     *
     */
    public void downloadProductFile(String url, OutputStream output, DownloadProgressCallback callback) throws DataDeliveryClientException{
      	downloadProductFile(callback, url, output, null);

    }
    /**
     * Downloads the StageFile and writes it to the given output stream.
     * 
     * @param  url the absolute HTTPS url to download the stage file.
     * @param  output OutputStream to save the downloaded content.
     * @param  progressCallback callback to track progress of the file download.
     * @param  completeCallback callback once complete file finished downloading .
     * @throws DataDeliveryClientException 
     * 
     *
     */
    public void downloadProductFile(String url, OutputStream output, DownloadProgressCallback progressCallback, DownloadProgressCallback completeCallback) throws DataDeliveryClientException{
       	downloadProductFile(progressCallback, url, output, completeCallback);

    }
    
    /**
     * Streams the response body into output in 1024-byte chunks; output is neither flushed nor
     * closed here. If the progress callback returns false, the request is aborted. The
     * SocketException or ConnectionClosedException that follows an abort is logged at info level
     * and not thrown. Any other failure, including a status other than 200, a transfer that broke
     * off and an exception from a callback, is wrapped in DataDeliveryClientException.
     */
    private void downloadProductFile(DownloadProgressCallback progressCallback, String url, OutputStream output, DownloadProgressCallback completeCallback) throws DataDeliveryClientException {
        try {
        	HttpGet downloadRequest = new HttpGet(url);
    		// Downloads carry only the App ID header: no bearer token, transaction ID or
    		// Content-Type.
    		addAppIdHeader(downloadRequest);
    		if (logger.isDebugEnabled()) {
            	logger.debug("Sending request {}", downloadRequest.toString());
            }
            try (CloseableHttpResponse response = getHttpResponse(downloadRequest)) {
                if (response.getStatusLine().getStatusCode() != 200) {
                    throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : "
                            + response.getStatusLine().getStatusCode() + ". Response body:" + EntityUtils.toString(response.getEntity()));
                }
                // This is -1 when the server declares no length, and it is passed to the callbacks
                // unchanged.
                long completeFileSize=response.getEntity().getContentLength();
                long totalBytesRead = 0;
                try (BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent())) {
                    long lastUpdate = 0;
                    byte[] data = new byte[1024];
                    int currentBytes;
                    while((currentBytes = bis.read(data, 0, data.length))!=-1) {
                        output.write(data, 0, currentBytes);
                        totalBytesRead += currentBytes;

                        if(progressCallback != null) {
                            // The first chunk is always reported because lastUpdate starts at 0.
                            // After that, reports come at most once per 500 ms, so the final chunk
                            // may go unreported.
                            if ((lastUpdate == 0) || ((System.currentTimeMillis() - lastUpdate) > 500L)) {
                                boolean continueDownload = progressCallback.downloadProgress(url, completeFileSize, totalBytesRead);
                                lastUpdate = System.currentTimeMillis();
                                if (!continueDownload) {
                                    if (logger.isDebugEnabled()) {
                                        logger.debug("Cancelling download of " + url);
                                    }
                                    // Abort does not leave the loop directly; the next read fails
                                    // and ends the transfer through an exception: a SocketException
                                    // over HTTP, a ConnectionClosedException over TLS.
                                    downloadRequest.abort();
                                }
                            }

                        }
                    }
                }
                // The complete callback runs only when the bytes read equal the declared length.
                // It never runs for an unknown length (-1) or for a transfer that stopped short.
                // Its return value only affects logging.
                if(null != completeCallback && completeFileSize == totalBytesRead){
                    boolean isComplete = completeCallback.downloadProgress(url, completeFileSize, totalBytesRead);
                    if (isComplete){
                        logger.debug("Complete Callback is called.");
                    }
                }
            }
            catch (SocketException | ConnectionClosedException e){
                // Either exception without a cancel is a transfer that broke off.
                if (!downloadRequest.isAborted()) {
                    throw e;
                }
				logger.info("Download request is aborted for " + url);
			}
        }catch (Exception e) {
            logger.error("An error occurred downloading the file.", e);
            throw new DataDeliveryClientException ("An error occurred downloading the file " + e, e);
        }
    }
	
	/**
	 * The internal proxy client gets a new proxy context per request, a caller context is passed
	 * through as is, and otherwise client defaults apply. I/O failures are wrapped, but the status
	 * code is not checked here.
	 */
	private CloseableHttpResponse getHttpResponse(HttpRequestBase request) throws DataDeliveryClientException {
		try {
    		CloseableHttpResponse response;

    		if(hasProxy) {
    			response = requestViaProxy(request);
    		} else if(null != userClientContext) {
    			response = client.execute(request, userClientContext);
    		} else {
    			response = client.execute(request);
    		}
    		return response;
    	} catch (ClientProtocolException e) {
    		throw new DataDeliveryClientException("ClientProtocolException raised while sending request. Details : " + e.getMessage(),e);
    	} catch (IOException e) {
    		throw new DataDeliveryClientException("IOException raised while sending request. Details : " + e.getMessage(),e);
    	}
    }
    
    private void addAppIdHeader(HttpRequestBase request) {
    	// The constructor rejects a blank appId, so in practice this header is always set.
    	if(this.getAppId() != null && !this.getAppId().trim().isEmpty()) {
    		request.setHeader("X-PB-AppID", this.getAppId());
    	}
    }
	
	private String getTransactionId() {
		// A fresh random ID is made for every API request: "java_sdk_" followed by a UUID.
		return "java_sdk_" + UUID.randomUUID();
	}
	
	public String getAppId() {
		return this.appId;
	}
	
	private CloseableHttpResponse requestViaProxy(HttpRequestBase request) throws IOException {
		HttpClientContext context = createProxyContext();
		
		return client.execute(request, context);
	}
	
	/**
	 * The auth cache and credentials provider are null unless proxy credentials were given.
	 */
	private HttpClientContext createProxyContext() {
		HttpClientContext context = HttpClientContext.create();
		context.setAuthCache(basicAuthCache);
		context.setCredentialsProvider(basicAuthCredentialsProvider);
		return context;
	}
	
	private HttpClientBuilder createProxyClientBuilder(String username, String password, URL proxyUrl) {
		// A URL without an explicit port gives -1 here. HttpHost built this way always uses the
		// http scheme, whatever the URL's scheme.
		HttpHost proxyHost = new HttpHost(proxyUrl.getHost(), proxyUrl.getPort());
		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxyHost);
		HttpClientBuilder builder = HttpClients.custom().setRoutePlanner(routePlanner);
		// Credentials are registered only when both username and password are non-null; either one
		// alone leaves the proxy unauthenticated.
		if(null != username && null != password) {
			basicAuthCache = new BasicAuthCache();
			basicAuthCredentialsProvider = new BasicCredentialsProvider();
			basicAuthCredentialsProvider.setCredentials(new AuthScope(proxyUrl.getHost(), proxyUrl.getPort()),
				    new UsernamePasswordCredentials(username, password));
			builder.setDefaultCredentialsProvider(basicAuthCredentialsProvider);
		}
		return builder;
	}
	
	private HttpGet createApiGetRequest(URIBuilder uriBuilder) throws DataDeliveryClientException {
		// Scheme and host are always overwritten, whatever the builder held.
		uriBuilder.setScheme("https");
		uriBuilder.setHost(apiHost);
		HttpGet request;
		try {
			request = new HttpGet(uriBuilder.build());
		} catch (URISyntaxException e) {
			throw new DataDeliveryClientException ("UriSyntax error", e);
		}
        addRequestHeaders(request);
    	if (logger.isDebugEnabled()) 
    		logger.debug("Sending request " + request);
		return request;
	}
	
	private HttpGet createApiGetRequest(String path) throws DataDeliveryClientException {
		HttpGet request = new HttpGet("https://" + apiHost + path);
		addRequestHeaders(request);
    	if (logger.isDebugEnabled()) 
    		logger.debug("Sending request " + request);
		return request;
	}
	
	private void addRequestHeaders(HttpRequestBase request) throws DataDeliveryClientException {
		request.addHeader("X-PB-TransactionId", getTransactionId());
    	// checkToken may make a blocking token request before this request is built, and its
    	// failure propagates to the caller.
    	request.addHeader("Authorization", "Bearer " + authService.checkToken(apiHost));
    	request.addHeader("Content-Type", "application/json");
    	this.addAppIdHeader(request);
	}
	
	private <T> T execute(HttpRequestBase request, TypeReference<T> typeReference) throws DataDeliveryClientException {
		String body;
		// The body is read before the status check so error messages can include it. The response
		// is closed by try-with-resources before JSON parsing, which works only from the string.
		try (CloseableHttpResponse response = getHttpResponse(request)) {
    		body = EntityUtils.toString(response.getEntity());
            // Only 200 counts as success. Any other status, including other 2xx codes, throws with
            // the body in the message.
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : "
                        + response.getStatusLine().getStatusCode() + ". Response body:" + body);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Response from " + request.getURI().toString() + " : " + body);
            }
        } catch (IOException e) {
        	throw new DataDeliveryClientException("IOException raised while mapping response . Details : " + e.getMessage(),e);
        }
		try {
			return jsonMapper.readValue(body, typeReference);
		} catch (JacksonException e) {
			throw new DataDeliveryClientException("Exception raised while parsing response . Details : " + e.getMessage(),e);
		}
	}

	@Override
	public void close() throws Exception {
		if(isClosed) {
			return;
		}
		if(shouldClose) {
			client.close();
			connectionManager.close();
		}
		isClosed = true;
	}
}
