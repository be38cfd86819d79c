package com.lanrarix.pdx.sdk;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.ProductInfo;
import com.lanrarix.pdx.sdk.models.ProductSubscription;
import com.lanrarix.pdx.sdk.models.ProxyConnectionInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.List;
import java.util.UUID;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

/**
 * Data Delivery Services client
 *
 */
public class DataDeliveryClient {

    /**
     * Request methods append paths directly to this value, so it must end with "/".
     */
    private String apiUrl = "https://api.lanrarix.com/digitalDeliveryServices/v1/";
    private static final Logger logger = LogManager.getLogger(DataDeliveryClient.class);

    private String apiKey;
    private String sharedSecret;

    /**
     * Holds the pooled or supplied client, which the proxy helpers leave aside.
     */
    private CloseableHttpClient client;
    /**
     * Built by the first proxied call and shared by every later one, GET or POST.
     */
    private CloseableHttpClient proxyClient;
    private AuthorizationService authService;
    private URL proxyUrl;
    private String appId;
	/**
	 * Non-null only when a proxy constructor was used. Every request method branches on it.
	 */
	private ProxyConnectionInfo proxyInfo;
    private ObjectMapper jsonMapper = new ObjectMapper();
    /**
     * Creates a new instance of the client with the default handling of connections and retrys
     * 
     * @param apiKey        The client API key to use
     * @param sharedSecret  The client shared secret to use (Base64 encoded)
     */
    @Deprecated
    public DataDeliveryClient(String apiKey, String sharedSecret) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;

        // Jdk8Module lets the model classes use Optional fields.
        jsonMapper.registerModule(new Jdk8Module());
        // This constructor rejects unknown response fields, while the constructors that accept a
        // client set this to false. The same server response can therefore parse with one
        // constructor and fail with another.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        // Allows up to 10 connections in total and 10 per route, so requests to a single host can
        // use the whole pool.
        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        client = HttpClients.custom()
            .setConnectionManager(cm)
            .build();

        // The AuthorizationService gets this same client, so token requests draw from the same
        // pool.
        authService = new AuthorizationService(this.apiKey, this.sharedSecret, client);
    }

    /**
     * Creates a new instance of the client, optionally providing pre-configured Http client or Authorization Service. 
     * If not specified, default will be created
     * 
     * @param apiKey            The client API key to use
     * @param sharedSecret      The client shared secret to use (Base64 encoded)
     * @param client            (Optional) The Http client to use for performing connections, Defaults to a standard client
     * @param authService       (Optional) The authorization service to use, defaults to constructing a new instance of the service
     */
    @Deprecated
    public DataDeliveryClient(String apiKey, String sharedSecret, CloseableHttpClient client, AuthorizationService authService) {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;

        jsonMapper.registerModule(new Jdk8Module());
        // Unknown response fields are ignored here, unlike with the two-argument constructor.
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        // A null client gets the same 10-connection pool as the other constructors. A supplied
        // client is used as given, and nothing in this class closes it.
        if (client == null) {
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            cm.setMaxTotal(10);
            cm.setDefaultMaxPerRoute(10);

            this.client = HttpClients.custom()
                .setConnectionManager(cm)
                .build();
        }
        else {
            this.client = client;
        }

        // The default AuthorizationService is built with this.client, the resolved value, so it
        // never receives null.
        if (authService == null) {
            this.authService = new AuthorizationService(apiKey, sharedSecret, this.client);
        }
        else {
            this.authService = authService;
        }
    }

    /**
     * Constructs a Data Delivery Client Object with basic configuration
     * @param apiKey for authorization
     * @param sharedSecret for authorization
     * @param appId  Unique identifier for application
     * @throws DataDeliveryClientException  
     */
    public DataDeliveryClient(String apiKey, String sharedSecret, String appId) throws DataDeliveryClientException {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.appId = appId;

        // Checks run in the order appId, sharedSecret, apiKey, so when several are blank the appId
        // message is thrown. Because of trim(), whitespace-only values count as blank.
        if (this.appId == null || "".equalsIgnoreCase(this.appId.trim())) {
            throw new DataDeliveryClientException("The argument appId is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.sharedSecret == null || "".equalsIgnoreCase(this.sharedSecret.trim())) {
            throw new DataDeliveryClientException("The argument sharedSecret is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.apiKey == null || "".equalsIgnoreCase(this.apiKey.trim())) {
            throw new DataDeliveryClientException("The argument apiKey is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        jsonMapper.registerModule(new Jdk8Module());
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        client = HttpClients.custom()
            .setConnectionManager(cm)
            .build();

        authService = new AuthorizationService(this.apiKey, this.sharedSecret, client);
    }

    /**
     * Constructs a Data Delivery Client Object with optional proxy
     * @param apiKey for authorization
     * @param sharedSecret for authorization
     * @param appId Unique identifier for application
     * @param proxyUrl Proxy URL to route web-traffic
     * @param proxyUserName Proxy user name
     * @param proxyPassword Proxy password
     * @throws DataDeliveryClientException
     */
    public DataDeliveryClient(String apiKey, String sharedSecret, String appId, URL proxyUrl,String proxyUserName, String proxyPassword) throws DataDeliveryClientException {        
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.appId = appId;
        this.proxyUrl = proxyUrl;

        if (this.appId == null || "".equalsIgnoreCase(this.appId.trim())) {
            throw new DataDeliveryClientException("The argument appId is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.sharedSecret == null || "".equalsIgnoreCase(this.sharedSecret.trim())) {
            throw new DataDeliveryClientException("The argument sharedSecret is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.apiKey == null || "".equalsIgnoreCase(this.apiKey.trim())) {
            throw new DataDeliveryClientException("The argument apiKey is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        // Only proxyUrl is mandatory. A null user name or password is accepted and leads to an
        // unauthenticated proxy.
        if (this.proxyUrl == null ) {
            throw new DataDeliveryClientException("The argument proxyUrl is mandatory in the DataDeliveryClient and cannot be null or blank.");
        } 

        jsonMapper.registerModule(new Jdk8Module());        
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, true);

        PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
        cm.setMaxTotal(10);
        cm.setDefaultMaxPerRoute(10);

        client = HttpClients.custom()
            .setConnectionManager(cm)
            .build();

        authService = new AuthorizationService(this.apiKey, this.sharedSecret, client);      
        // Setting proxyInfo is what sends every later request, token checks aside, through the
        // proxy helpers.
        proxyInfo = new ProxyConnectionInfo(proxyUserName, proxyPassword, proxyUrl);        
    }

    /**
     * Creates a new instance of the client with the default handling of connections and retrys
     * 
     * @param apiKey            The client API key to use
     * @param sharedSecret      The client shared secret to use (Base64 encoded)
     * @param client            (Optional) The Http client to use for performing connections, Defaults to a standard client
     * @param authService       (Optional) The authorization service to use, defaults to constructing a new instance of the service
     * @param appId             Unique identifier for application
     * @throws DataDeliveryClientException 
     */
    public DataDeliveryClient(String apiKey, String sharedSecret, CloseableHttpClient client, AuthorizationService authService, String appId) throws DataDeliveryClientException {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret;
        this.appId = appId;

        //Assert mandatory arguments
        if (this.sharedSecret == null || "".equalsIgnoreCase(this.sharedSecret.trim())) {
            throw new DataDeliveryClientException("The argument sharedSecret is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.apiKey == null || "".equalsIgnoreCase(this.apiKey.trim())) {
            throw new DataDeliveryClientException("The argument apiKey is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        // Here the secret and key are checked before appId, and the mapper is configured between
        // those checks. A blank secret or key is therefore reported ahead of a blank appId.
        jsonMapper.registerModule(new Jdk8Module());        
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (this.appId == null || "".equalsIgnoreCase(this.appId.trim())) {
            throw new DataDeliveryClientException("The argument appId is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (client == null) {
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            cm.setMaxTotal(10);
            cm.setDefaultMaxPerRoute(10);

            this.client = HttpClients.custom()
                .setConnectionManager(cm)
                .build();
        }
        else {
            this.client = client;
        }

        if (authService == null) {
            this.authService = new AuthorizationService(apiKey, sharedSecret, this.client);
        }
        else {
            this.authService = authService;
        }
    }

    /**
     * Constructs a Data Delivery Client Object with optional proxy
     * @param apiKey               The client API key to use
     * @param sharedSecret         The client shared secret to use (Base64 encoded)
     * @param client               (Optional) The Http client to use for performing connections, Defaults to a standard client
     * @param authService          (Optional) The authorization service to use, defaults to constructing a new instance of the service
     * @param appId                Unique identifier for application
     * @param proxyUrl             Proxy URL to route web-traffic
     * @param proxyUserName        Proxy user name
     * @param proxyPassword        Proxy password
     * @throws DataDeliveryClientException
     */
    public DataDeliveryClient(String apiKey, String sharedSecret, CloseableHttpClient client, AuthorizationService authService, String appId, URL proxyUrl,String proxyUserName, String proxyPassword) throws DataDeliveryClientException {
        this.apiKey = apiKey;
        this.sharedSecret = sharedSecret; 
        this.appId = appId;
        this.proxyUrl = proxyUrl;

        //Assert mandatory arguments
        if (this.sharedSecret == null || "".equalsIgnoreCase(this.sharedSecret.trim())) {
            throw new DataDeliveryClientException("The argument sharedSecret is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (this.apiKey == null || "".equalsIgnoreCase(this.apiKey.trim())) {
            throw new DataDeliveryClientException("The argument apiKey is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        jsonMapper.registerModule(new Jdk8Module());        
        jsonMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        if (this.appId == null || "".equalsIgnoreCase(this.appId.trim())) {
            throw new DataDeliveryClientException("The argument appId is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        // proxyUrl is checked last, after the secret, key and appId.
        if (this.proxyUrl == null) {
            throw new DataDeliveryClientException("The argument proxyUrl is mandatory in the DataDeliveryClient and cannot be null or blank.");
        }

        if (client == null) {
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            cm.setMaxTotal(10);
            cm.setDefaultMaxPerRoute(10);

            this.client = HttpClients.custom()
                .setConnectionManager(cm)
                .build();
        }
        else {
            this.client = client;
        }

        if (authService == null) {
            this.authService = new AuthorizationService(apiKey, sharedSecret, this.client);
        }
        else {
            this.authService = authService;
        }

        // As in the other proxy constructor, this assignment switches all later requests to the
        // proxy helpers.
        proxyInfo = new ProxyConnectionInfo(proxyUserName, proxyPassword, proxyUrl);
    }

    /**
     * Gets the URL to use for the Data Delivery Services API
     * 
     * @return The URL of the API
     */
    public String getApiUrl() {
        return this.apiUrl;
    }

    /**
     * Sets the URL to use for the Data Delivery Services API
     * 
     * @param apiUrl The URL of the API
     */
    public void setApiUrl(String apiUrl) {
        // The value is not validated and takes effect from the next request; it must keep the
        // trailing slash. Download URLs are passed in full and do not use it.
        this.apiUrl = apiUrl;
    }

    /**
     * Get a list of the user active subscribed product which are active and not end dated
     * 
     * @return A list of the user subscribed products
     * @throws DataDeliveryClientException 
     */
    public List<ProductSubscription> getAvailableProducts() throws DataDeliveryClientException {
        
        // The path is appended to apiUrl as-is. A base ending in ".../v1" without a slash would
        // produce ".../v1client/userSubscribedProducts".
        HttpGet request = new HttpGet(this.apiUrl + "client/userSubscribedProducts");
            
        request.addHeader("X-PB-TransactionId", getTransactionId());
        // A token is requested on every call, before anything is sent. proxyInfo is passed as it
        // is, which is null when no proxy constructor was used.
        request.addHeader("Authorization", "Bearer " + authService.checkToken(proxyInfo));       

        // The app id header is sent only for a non-blank appId. The deprecated constructors leave
        // appId null, so their requests go without it.
        if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
        else {
            request.addHeader("X-PB-AppID", this.getAppId());
        } 
        
        if (logger.isDebugEnabled()) logger.debug("Sending request " + request.toString());		
        
		HttpResponse response = null;
		try {
			// proxyInfo is assigned only by the proxy constructors. A given instance therefore
			// always or never takes the proxy path.
			if(null!=proxyInfo){
				response = getRequestViaProxy(proxyInfo, request);
			}
			else
			{
				response = client.execute(request);
			}
				
			
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending request client/userSubscribedProducts to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending client/userSubscribedProducts request to server. Details : "+ e.getMessage());
		}
       
        String body = null;
        
        // Only status 200 is accepted. Any other code, including other 2xx codes, becomes an
        // exception carrying the status. The body is read only on this path.
        if (response.getStatusLine().getStatusCode() == 200) {

            try {
                body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}         
            
            if (logger.isDebugEnabled()) logger.debug("Response from client/userSubscribedProducts endpoint: " + body);
            
            List<ProductSubscription> prodSubsList = null;
			try {
				// With the constructors that set FAIL_ON_UNKNOWN_PROPERTIES to true, a response
				// field that ProductSubscription does not declare fails here as a
				// JsonMappingException. The constructors that take a client ignore such fields.
				prodSubsList =  jsonMapper.readValue(body, new TypeReference<List<ProductSubscription>>(){});
			} catch (JsonParseException e) {				
				throw new DataDeliveryClientException("ParseException riased while parsing response . Details : "+ e.getMessage());
			} catch (JsonMappingException e) {
				throw new DataDeliveryClientException("JsonMappingException riased while parsing response . Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while mapping response . Details : "+ e.getMessage());
			}

            return prodSubsList;
        }
        else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                response.getStatusLine().getStatusCode() + ". The response form server is " + body);
        }
    }   
    
    /**
     * Get a list of available file URLs for a product
     * 
     * @param productName   The name of the product to get data for
     * @param pageNumber    The page number of the release history to get
     * @param rosterGranularity		Roster granularity Valid values:
     * 								ALL - files with release date, update date, and other unique date combinations
     * 								DATE - files with unique release dates and latest update dates
     * 								ENDDATE - files with distinct ed dates and half-open files with latest release and update dates (Default)
     * 									Note: If any value other than ALL and DATE is passed, API treats that value as ENDDATE
     * @param geography		Geography code
     * @return				A list with all the released information and file download urls
     * @throws DataDeliveryClientException
     */
    public ProductInfo getProductInfo(String productName, int pageNumber, String rosterGranularity, String geography) throws DataDeliveryClientException {               
        // All product info variants post to the same V2 endpoint and differ only in their body
        // fields.
        HttpPost request = new HttpPost(this.apiUrl + "client/V2/userProductsInfo");    
                
        request.addHeader("X-PB-TransactionId", getTransactionId());
        request.addHeader("Authorization", "Bearer " + authService.checkToken(proxyInfo));
        // StringEntity(String) labels its content as plain text. This explicit header is what
        // marks the body as JSON, and because it is already present, the entity's own type is not
        // added.
        request.addHeader("Content-Type", "application/json");

        if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
        else {
            request.addHeader("X-PB-AppID", this.getAppId());
        }
        
        // org.json drops a key whose value is null. A null productName, geography or
        // rosterGranularity is therefore left out of the body rather than sent as null. pageNumber
        // is always sent.
        JSONObject bodyJSON = new JSONObject()
                .put("productName", productName)
                .put("geography", geography)
                .put("rosterGranularity", rosterGranularity)
                .put("pageNumber", pageNumber);
        
        try {
        	request.setEntity(new StringEntity(bodyJSON.toString()));
		} catch (UnsupportedEncodingException e1) {
			throw new DataDeliveryClientException("EncodingException riased while creating request. Details : "+ e1.getMessage());
		}

        // StringEntity is repeatable, so reading it for the log does not consume the body sent
        // next. A failure while building this log line still aborts the call, even though nothing
        // has been sent.
        if (logger.isDebugEnabled()) {
            try {
				logger.debug("Sending request " + request.toString() + " with body {" + EntityUtils.toString(request.getEntity()) + " }");
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}
        }
        		
		HttpResponse response = null;
		try {
			if(null!=proxyInfo){
				response = postRequestViaProxy(proxyInfo, request);
			}
			else
			{
				response = client.execute(request);
			}
			
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending request client/userProductsInfo to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending client/userProductsInfo request to server. Details : "+ e.getMessage());
		}
       
        String body = null;
        
        if (response.getStatusLine().getStatusCode() == 200) {

            try {
                body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}           
            
            if (logger.isDebugEnabled()) logger.debug("Response from client/userProductsInfo endpoint: " + body);        
            
            ProductInfo prodInfo = null;
			try {
				prodInfo =  jsonMapper.readValue(body, new TypeReference<ProductInfo>(){});
			} catch (JsonParseException e) {				
				throw new DataDeliveryClientException("ParseException riased while parsing response . Details : "+ e.getMessage());
			} catch (JsonMappingException e) {
				throw new DataDeliveryClientException("JsonMappingException riased while parsing response . Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while mapping response . Details : "+ e.getMessage());
			}           
            
            return prodInfo;
        }
        else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                response.getStatusLine().getStatusCode() + ". The response form server is " + body);
        }
    }   
    
    /**
     * Get a list of available file URLs for a product filtered by a min release date
     * 
     * @param productName   The name of the product to get data for
     * @param pageNumber    The page number of the release history to get
     * @param rosterGranularity		Roster granularity Valid values:
     * 								ALL - files with release date, update date, and other unique date combinations
     * 								DATE - files with unique release dates and latest update dates
     * 								ENDDATE - files with distinct ed dates and half-open files with latest release and update dates (Default)
     * 									Note: If any value other than ALL and DATE is passed, API treats that value as ENDDATE
     * @param geography		Geography code
     * @param minReleaseDate			Minimum release date, returned file set will be limited to files with a release date equal to or later than this date	
     *
     * @return	A list with all the released information and file download urls
     * @throws DataDeliveryClientException
     */
    public ProductInfo getProductInfo(String productName, int pageNumber, String rosterGranularity, String geography, Temporal minReleaseDate) throws DataDeliveryClientException {               
        HttpPost request = new HttpPost(this.apiUrl + "client/V2/userProductsInfo");    
                
        request.addHeader("X-PB-TransactionId", getTransactionId());
        request.addHeader("Authorization", "Bearer " + authService.checkToken(proxyInfo));
        request.addHeader("Content-Type", "application/json");

        if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
        else {
            request.addHeader("X-PB-AppID", this.getAppId());
        }
        
        JSONObject bodyJSON = new JSONObject()
                .put("productName", productName)
                .put("geography", geography)
                .put("rosterGranularity", rosterGranularity)
                .put("pageNumber", pageNumber);
        
        // A null minReleaseDate leaves laterThanDate out, giving the same body as the
        // four-argument overload.
        if (minReleaseDate != null) {
        	// ISO_DATE needs a temporal with a date. A LocalDate prints as year-month-day, and an
        	// offset or zoned value also gets its offset appended. A value with no date, such as
        	// an Instant or a LocalTime, throws an unchecked exception that is not wrapped in
        	// DataDeliveryClientException.
        	bodyJSON.put("laterThanDate", DateTimeFormatter.ISO_DATE.format(minReleaseDate));
        }
        
        try {
        	request.setEntity(new StringEntity(bodyJSON.toString()));
		} catch (UnsupportedEncodingException e1) {
			throw new DataDeliveryClientException("EncodingException riased while creating request. Details : "+ e1.getMessage());
		}
        
        if (logger.isDebugEnabled()) {
            try {
				logger.debug("Sending request " + request.toString() + " with body {" + EntityUtils.toString(request.getEntity()) + " }");
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}
        }      
        
		HttpResponse response = null;
		try {
			if(null!=proxyInfo){
				response = postRequestViaProxy(proxyInfo, request);
			}
			else
			{
				response = client.execute(request);
			}
				
			
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending request client/userProductsInfo to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending client/userProductsInfo request to server. Details : "+ e.getMessage());
		}
       
        String body = null;
        
        if (response.getStatusLine().getStatusCode() == 200) {

            try {
                body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}           
            
            if (logger.isDebugEnabled()) logger.debug("Response from client/userProductsInfo endpoint: " + body);
            
            ProductInfo prodInfo = null;  
            
			try {
				prodInfo =  jsonMapper.readValue(body, new TypeReference<ProductInfo>(){});
			} catch (JsonParseException e) {				
				throw new DataDeliveryClientException("ParseException riased while parsing response . Details : "+ e.getMessage());
			} catch (JsonMappingException e) {
				throw new DataDeliveryClientException("JsonMappingException riased while parsing response . Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while mapping response . Details : "+ e.getMessage());
			}           
            
            return prodInfo;
        }
        else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                response.getStatusLine().getStatusCode() + ". The response form server is " + body);
        }
    }
    
    /**
     * Get details for the latest version of files for a product
     * 
     * @param productName   The name of the product to get data for
     * @param pageNumber    The page number of the release history to get
     * @param rosterGranularity		Roster granularity Valid values:
     * 								ALL - files with release date, update date, and other unique date combinations
     * 								DATE - files with unique release dates and latest update dates
     * 								ENDDATE - files with distinct ed dates and half-open files with latest release and update dates (Default)
     * 									Note: If any value other than ALL and DATE is passed, API treats that value as ENDDATE
     * @param geography		Geography code
     * 
     * @return				A list with all the released information of the latest version and file download urls
     * @throws DataDeliveryClientException
     */
    public ProductInfo getLatestProductInfo(String productName, int pageNumber, String rosterGranularity, String geography) throws DataDeliveryClientException {               
        HttpPost request = new HttpPost(this.apiUrl + "client/V2/userProductsInfo");    
                
        request.addHeader("X-PB-TransactionId", getTransactionId());
        request.addHeader("Authorization", "Bearer " + authService.checkToken(proxyInfo));
        request.addHeader("Content-Type", "application/json");

        if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
        else {
            request.addHeader("X-PB-AppID", this.getAppId());
        }
        
        JSONObject bodyJSON = new JSONObject()
                .put("productName", productName)
                .put("geography", geography)
                .put("rosterGranularity", rosterGranularity)
                .put("pageNumber", pageNumber)
                .put("byLatest", true);
        
        try {
        	request.setEntity(new StringEntity(bodyJSON.toString()));
		} catch (UnsupportedEncodingException e1) {
			throw new DataDeliveryClientException("EncodingException riased while creating request. Details : "+ e1.getMessage());
		}
        
        if (logger.isDebugEnabled()) {
            try {
				logger.debug("Sending request " + request.toString() + " with body {" + EntityUtils.toString(request.getEntity()) + " }");
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}
        }    
        
		HttpResponse response = null;
		try {
				if(null!=proxyInfo){
					response=postRequestViaProxy(proxyInfo, request);
				}
				else
				{
					response = client.execute(request);
				}
			
			
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending request client/userProductsInfo to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending client/userProductsInfo request to server. Details : "+ e.getMessage());
		}

        String body = null;
        
        if (response.getStatusLine().getStatusCode() == 200) {

            try {
                body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}          
            
            if (logger.isDebugEnabled()) logger.debug("Response from client/userProductsInfo endpoint: " + body);
            
            ProductInfo prodInfo = null;
            
			try {
				prodInfo =  jsonMapper.readValue(body, new TypeReference<ProductInfo>(){});
			} catch (JsonParseException e) {				
				throw new DataDeliveryClientException("ParseException riased while parsing response . Details : "+ e.getMessage());
			} catch (JsonMappingException e) {
				throw new DataDeliveryClientException("JsonMappingException riased while parsing response . Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while mapping response . Details : "+ e.getMessage());
			}            
            
            return prodInfo;
        }
        else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                response.getStatusLine().getStatusCode() + ". The response form server is " + body);
        }
    }  
    
    /**
     * Get details for the latest version of files for a product
     * 
     * @param productName   The name of the product to get data for
     * @param pageNumber    The page number of the release history to get
     * @param rosterGranularity		Roster granularity Valid values:
     * 								ALL - files with release date, update date, and other unique date combinations
     * 								DATE - files with unique release dates and latest update dates
     * 								ENDDATE - files with distinct ed dates and half-open files with latest release and update dates (Default)
     * 									Note: If any value other than ALL and DATE is passed, API treats that value as ENDDATE
     * @param geography		Geography code
     * @param useMyConfiguredPreference		Use the user preference for whether to return a zipped file with header and data in the
     * 										one file or separate header and data
     * 
     * @return				A list with all the released information of the latest version and file download urls
     * @throws DataDeliveryClientException
     */
    public ProductInfo getLatestProductInfo(String productName, int pageNumber, String rosterGranularity, String geography, boolean useMyConfiguredPreference) throws DataDeliveryClientException {               
        HttpPost request = new HttpPost(this.apiUrl + "client/V2/userProductsInfo");    
                
        request.addHeader("X-PB-TransactionId", getTransactionId());
        request.addHeader("Authorization", "Bearer " + authService.checkToken(proxyInfo));
        request.addHeader("Content-Type", "application/json");

        if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
        else {
            request.addHeader("X-PB-AppID", this.getAppId());
        }
        
        JSONObject bodyJSON = new JSONObject()
                .put("productName", productName)
                .put("geography", geography)
                .put("rosterGranularity", rosterGranularity)
                .put("pageNumber", pageNumber)
                .put("byLatest", true)
                .put("preference", useMyConfiguredPreference);
        
        try {
        	request.setEntity(new StringEntity(bodyJSON.toString()));
		} catch (UnsupportedEncodingException e1) {
			throw new DataDeliveryClientException("EncodingException riased while creating request. Details : "+ e1.getMessage());
		}        
        
        if (logger.isDebugEnabled()) {
            try {
				logger.debug("Sending request " + request.toString() + " with body {" + EntityUtils.toString(request.getEntity()) + " }");
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}
        }
        
		HttpResponse response = null;
		try {
			if(null!=proxyInfo){
				response = postRequestViaProxy(proxyInfo, request);
			}
			else
			{
				response = client.execute(request);					
			}
			
		} catch (ClientProtocolException e) {
			throw new DataDeliveryClientException("ClientProtocolException raised while sending request client/userProductsInfo to server. Details : " + e.getMessage());
		} catch (IOException e) {
			throw new DataDeliveryClientException("IOException riased while sending client/userProductsInfo request to server. Details : "+ e.getMessage());
		}
       
        String body = null;
        
        if (response.getStatusLine().getStatusCode() == 200) {

            try {
                body = EntityUtils.toString(response.getEntity());
			} catch (ParseException e) {
				throw new DataDeliveryClientException("ParseException riased while parsing response. Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while parsing response. Details : "+ e.getMessage());
			}           
            
            if (logger.isDebugEnabled()) logger.debug("Response from client/userProductsInfo endpoint: " + body);
            
            ProductInfo prodInfo = null;  
            
			try {
				prodInfo =  jsonMapper.readValue(body, new TypeReference<ProductInfo>(){});
			} catch (JsonParseException e) {				
				throw new DataDeliveryClientException("ParseException riased while parsing response . Details : "+ e.getMessage());
			} catch (JsonMappingException e) {
				throw new DataDeliveryClientException("JsonMappingException riased while parsing response . Details : "+ e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while mapping response . Details : "+ e.getMessage());
			}           
            
            return prodInfo;
        }
        else {
            EntityUtils.consumeQuietly(response.getEntity());
            throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                response.getStatusLine().getStatusCode() + ". The response form server is " + body);
        }
    }  

    /**
     * Downloads the specified file to the output stream, using request URL once passed via getProductInfo request
     * 
     * @param url       The URL of the file to download       
     * @param output	Output to which the downloaded file will be saved
     * @throws DataDeliveryClientException
     */
    public void downloadProductFile(String url, OutputStream output) throws DataDeliveryClientException {
        downloadProductFile(url, output, null);
    }

    /**
     * Downloads the specified file to the output stream, reporting progress to the provided callback
     *
     * @param url       The URL of the file to download
     * @param output	Output to which the downloaded file will be saved
     * @param callback  (Optional) A download progress notification callback or null
     * @throws DataDeliveryClientException
     */
    public void downloadProductFile(String url, OutputStream output, DownloadProgressCallback callback) throws DataDeliveryClientException {
        // Passes no Range start, so the whole file is fetched.
        downloadProductFile(callback, url, output, null);
    }
    
    /**
     * Downloads the specified file to the output stream, reporting progress to the provided callback
     * 
     * @param url       The URL of the file to download
     * @param output	Output to which the downloaded file will be saved
     * @param progressCallback  (Optional) A download progress notification callback or null
     * @param completeCallback 	(Optional) A download complete notification callback or null called upon completion of download
     * @throws DataDeliveryClientException
     */
    public void downloadProductFile(String url, OutputStream output, DownloadProgressCallback progressCallback, DownloadProgressCallback completeCallback) throws DataDeliveryClientException {
        // Passes no Range start, so the whole file is fetched before completeCallback is
        // considered.
        downloadProductFile(progressCallback, url, output, null, completeCallback);  
    }  
    
    /**
     * Streams the body at url into output, reporting progress to callback. If callback returns
     * false, the download is cancelled.
     */
    private void downloadProductFile(DownloadProgressCallback callback, String url, OutputStream output, Long startBytes) throws DataDeliveryClientException {

        try {           
            HttpGet downloadRequest = new HttpGet(url);

            // Range asks for everything from startBytes to the end; 1048576 gives
            // "bytes=1048576-". The public overloads always pass null, so the full file is
            // requested.
            if (startBytes != null) {
                downloadRequest.setHeader("Range", String.format("bytes=%d-", startBytes));
            }

            // A download carries only the app id header. No Authorization or transaction id header
            // is added, unlike the API calls.
            if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
            else {
                downloadRequest.setHeader("X-PB-AppID", this.getAppId());
            }

            if (logger.isDebugEnabled()) logger.debug("Sending request {}", downloadRequest.toString());
            
            HttpResponse response = null;
			try {
				if(null!=proxyInfo){
					response = getRequestViaProxy(proxyInfo, downloadRequest);
				}
				else
				{
					response = client.execute(downloadRequest);		

				}
				
			
            } catch (ClientProtocolException e) {
                throw new DataDeliveryClientException("ClientProtocolException raised while sending request to Data Delivery server to get URL. Details : " + e.getMessage());
            } catch (IOException e) {
                throw new DataDeliveryClientException("IOException riased while sending request to Data Delivery server to get URL. Details : " + e.getMessage());
            }
            
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                    response.getStatusLine().getStatusCode() + ". The response form server is " + EntityUtils.toString(response.getEntity()));
            }

            //If we have a callback, we need to report the progress
            long completeFileSize = response.getEntity().getContentLength();
            // completeFileSize is the response Content-Length, or a negative number when the
            // server sends none. It is passed to the callback unchanged.
            long lastUpdate = 0;

            // Bytes are copied in chunks of at most 1024 and written straight to output. Output is
            // never flushed or closed here; the caller owns it.
            byte data[] = new byte[1024];
            int currentBytes = 0;
            long totalBytesRead = 0;

            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
            while ((currentBytes = bis.read(data, 0, 1024)) != -1) {
                try {
                    output.write(data, 0, currentBytes);
                } catch (IOException e) {
                    // abort() gives the connection back, which the unread rest would hold.
                    downloadRequest.abort();
                    throw e;
                }
                totalBytesRead += currentBytes;

                // The first chunk is always reported because lastUpdate starts at 0. After that, a
                // report is made only when more than 500 ms have passed since the previous one.
                // The final byte count is therefore not guaranteed to reach the callback: a file
                // that arrives in 300 ms gets one report, after its first chunk of up to 1024
                // bytes.
                if (callback != null && (lastUpdate == 0 || ((System.currentTimeMillis() - lastUpdate) > 500)) ) {                                     
                    //We only want to report progress every half second
                	boolean continueDownload = callback.downloadProgress(url, completeFileSize, totalBytesRead);
                    lastUpdate = System.currentTimeMillis();

                    //If callback returned false, we abort the download
                    if (continueDownload == false) {
                        if (logger.isDebugEnabled()) logger.debug("Cancelling download of " + url);
                        // abort() shuts the connection, and the loop is left here: the next read
                        // would fail, with a SocketException over HTTP but with a
                        // ConnectionClosedException over TLS. A cancelled download therefore
                        // returns normally and gives no exception to the caller.
                        downloadRequest.abort();
                        logger.info("Download request is aborted for " + url);
                        break;
                    }
                }
            }        
        }
        catch (SocketException e) {
            // The loop is left right after abort(), so a SocketException is a transfer that broke
            // off: it is logged and wrapped like any other failure.
            logger.error("An error occurred downloading the file.", e);
            throw new DataDeliveryClientException("An error occurred downloading the file " + e);
        }
        catch (Exception ex) {
        	// Everything else is logged at error and wrapped again. That includes the
        	// DataDeliveryClientException thrown by the execute catch blocks above, so the outer
        	// message contains the inner exception's toString.
        	logger.error("An error occurred downloading the file.", ex);        	
        	 throw new DataDeliveryClientException("An error occurred downloading the file " + ex);            
           
        }
    }    
    
    
    /**
     * Same as the four-argument version, plus a completion callback once the stream has ended.
     */
    private void downloadProductFile(DownloadProgressCallback progressCallback, String url, OutputStream output, Long startBytes, DownloadProgressCallback completeCallback) throws DataDeliveryClientException {

        try {           
            HttpGet downloadRequest = new HttpGet(url);

            if (startBytes != null) {
                downloadRequest.setHeader("Range", String.format("bytes=%d-", startBytes));
            }

            if (this.getAppId() == null || "".equalsIgnoreCase(this.getAppId().trim())) {}
            else {
                downloadRequest.setHeader("X-PB-AppID", this.getAppId());
            }

            if (logger.isDebugEnabled()) logger.debug("Sending request {}", downloadRequest.toString());            
            
            HttpResponse response = null;
			try {
				if(null!=proxyInfo){
					response = getRequestViaProxy(proxyInfo, downloadRequest);
				}
				else
				{
					response = client.execute(downloadRequest);	
				}
				
			} catch (ClientProtocolException e) {
				throw new DataDeliveryClientException("ClientProtocolException raised while sending request to Data Delivery server to get URL. Details : " + e.getMessage());
			} catch (IOException e) {
				throw new DataDeliveryClientException("IOException riased while sending request to Data Delivery server to get URL. Details : " + e.getMessage());
			}            
            
            if (response.getStatusLine().getStatusCode() != 200) {
                throw new DataDeliveryClientException("An error occurred communicating with the Data Delivery API. HTTP status code in response is : " + 
                    response.getStatusLine().getStatusCode() + ". The response form server is " + EntityUtils.toString(response.getEntity()));
            }

            //If we have a callback, we need to report the progress
            long completeFileSize = response.getEntity().getContentLength();
            // completeFileSize is the Content-Length, or negative when unknown. The completion
            // check below compares against this value.
            long lastUpdate = 0;
            byte data[] = new byte[1024];
            int currentBytes = 0;
            long totalBytesRead = 0;
            
            BufferedInputStream bis = new BufferedInputStream(response.getEntity().getContent());
            // An empty body skips the loop entirely, so no progress report is made. With
            // Content-Length 0, the complete callback below still fires, since 0 equals 0 bytes
            // read.
            while ((currentBytes = bis.read(data, 0, 1024)) != -1) {
                try {
                    output.write(data, 0, currentBytes);
                } catch (IOException e) {
                    // abort() gives the connection back, which the unread rest would hold.
                    downloadRequest.abort();
                    throw e;
                }
                totalBytesRead += currentBytes;

                if (progressCallback != null && (lastUpdate == 0 || ((System.currentTimeMillis() - lastUpdate) > 500)) ) {                                     
                    //We only want to report progress every half second
                	boolean continueDownload = progressCallback.downloadProgress(url, completeFileSize, totalBytesRead);
                    lastUpdate = System.currentTimeMillis();

                    //If callback returned false, we abort the download
                    if (continueDownload == false) {
                        if (logger.isDebugEnabled()) logger.debug("Cancelling download of " + url);
                        downloadRequest.abort();
                        logger.info("Download request is aborted for " + url);
                        break;
                    }
                }
            }
            //Complete callback
            if (null != completeCallback && completeFileSize == totalBytesRead) {
            	// The complete callback fires only when the bytes read equal the Content-Length.
            	// It never fires when the length is unknown (negative) or when fewer bytes
            	// arrived. Its return value only decides whether the debug line below is logged.
            	boolean isComplete = completeCallback.downloadProgress(url, completeFileSize, totalBytesRead);
            	if(isComplete){
            		logger.debug("Complete Callback is called.");
            	}                
            }
            
        }
        catch (SocketException e) {
            logger.error("An error occurred downloading the file.", e);
            throw new DataDeliveryClientException("An error occurred downloading the file " + e);
        }
        catch (Exception ex) {
        	logger.error("An error occurred downloading the file.", ex);        	
        	throw new DataDeliveryClientException("An error occurred downloading the file " + ex);
        }
    }       
    
    

    /**
     * Returns "java_sdk_" followed by a random UUID, fresh for each request: 9 + 36 = 45
     * characters.
     */
    private String getTransactionId() {
        return "java_sdk_" + UUID.randomUUID();
    }
    
    /**
     * gets Application Identifier
     * 
     * @return appId
     */
    public String getAppId() {
        return appId;
    }
    
    /**
     * Sends a GET through the proxy in proxyInfo. Every GET in this class goes through here once a
     * proxy constructor was used, including file downloads. The route planner and context are
     * rebuilt on each call, the client only on the first.
     */
    private HttpResponse getRequestViaProxy(ProxyConnectionInfo proxyInfo,HttpGet getRequest) throws IOException, ClientProtocolException
    {
    	
    	HttpHost proxy = new HttpHost(proxyInfo.getHostName(), proxyInfo.getProxyPort());
 		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
 		// The auth cache starts empty, so nothing is sent preemptively. Credentials are supplied
 		// only in answer to a proxy challenge.
 		AuthCache authCache = new BasicAuthCache();
 		HttpClientContext context = HttpClientContext.create();
 		context.setAuthCache(authCache);		
 		
 		// Credentials are registered only when both user name and password are non-null. With
 		// either one missing, the proxy is used without authentication.
 		if(null!=proxyInfo.getUserName() && null!=proxyInfo.getPassword())
 		{
 			
 			CredentialsProvider credsProvider = new BasicCredentialsProvider();
 			// The credentials are scoped to the proxy's host and port, so they are offered to the
 			// proxy and not to the API host.
 			credsProvider.setCredentials(new AuthScope(proxyInfo.getHostName(),proxyInfo.getProxyPort()), new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword()));			
 			context.setCredentialsProvider(credsProvider);
 		}
 		return getProxyClient(routePlanner, context.getCredentialsProvider()).execute(getRequest, context);
    }
    /**
     * POST counterpart of getRequestViaProxy, used by all product info requests.
     */
    private HttpResponse postRequestViaProxy(ProxyConnectionInfo proxyInfo,HttpPost postRequest) throws IOException, ClientProtocolException
    {
    	
    	HttpHost proxy = new HttpHost(proxyInfo.getHostName(), proxyInfo.getProxyPort());
 		DefaultProxyRoutePlanner routePlanner = new DefaultProxyRoutePlanner(proxy);
 		AuthCache authCache = new BasicAuthCache();
 		HttpClientContext context = HttpClientContext.create();
 		context.setAuthCache(authCache);		
 		
 		if(null!=proxyInfo.getUserName() && null!=proxyInfo.getPassword())
 		{
 			
 			CredentialsProvider credsProvider = new BasicCredentialsProvider();
 			credsProvider.setCredentials(new AuthScope(proxyInfo.getHostName(),proxyInfo.getProxyPort()), new UsernamePasswordCredentials(proxyInfo.getUserName(), proxyInfo.getPassword()));			
 			context.setCredentialsProvider(credsProvider);
 		}
 		return getProxyClient(routePlanner, context.getCredentialsProvider()).execute(postRequest, context);
    }

    /**
     * Builds the proxy client on the first proxied call, GET or POST, with the same 10-connection
     * limits as the constructors' pool, and returns it to every later one. It stands beside the
     * pooled client, or the caller-supplied one, set up by the constructor. credsProvider is null
     * when the proxy needs no authentication.
     */
    private synchronized CloseableHttpClient getProxyClient(DefaultProxyRoutePlanner routePlanner, CredentialsProvider credsProvider)
    {
 		if (null == proxyClient) proxyClient = HttpClients.custom()
 				.setDefaultCredentialsProvider(credsProvider).setMaxConnTotal(10).setMaxConnPerRoute(10)
 				.setRoutePlanner(routePlanner).build();
 		return proxyClient;
    }
}
