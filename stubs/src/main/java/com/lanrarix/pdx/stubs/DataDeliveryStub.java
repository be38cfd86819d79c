/*
 * Stand-in for the Data Delivery API server, which can't be had here. It serves the example and the
 * tests over HTTPS, with a self-signed certificate for localhost: OAuth tokens, subscriptions, the
 * searches of both client generations and the product files, all worked out from catalog.json.
 */
package com.lanrarix.pdx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Serves the Data Delivery API from a catalog: start it, point a client at localhost and the port,
 * and trust the keystore's certificate through javax.net.ssl.trustStore.
 */
public class DataDeliveryStub {

	public static final String STORE_PASSWORD = "changeit";
	private static final String[] DELIVERY_FIELDS = {"productName", "geography", "rosterGranularity", "dataFormat", "version", "vintage", "releaseDate"};

	private final JSONObject catalog;
	private final Path keyStore;
	private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
	private HttpsServer server;
	private ExecutorService executor;

	/**
	 * @param catalog  what the stub serves, as read by loadCatalog
	 * @param keyStore PKCS12 keystore with the certificate for localhost, created when missing
	 */
	public DataDeliveryStub(JSONObject catalog, Path keyStore) {
		this.catalog = catalog;
		this.keyStore = keyStore;
	}

	/**
	 * Reads the catalog.json that ships with the stub.
	 */
	public static JSONObject loadCatalog() throws IOException {
		try (InputStream in = DataDeliveryStub.class.getResourceAsStream("/catalog.json")) {
			return new JSONObject(new JSONTokener(in));
		}
	}

	/**
	 * Starts listening on the loopback address.
	 * @param port the port, or 0 for a free one
	 * @return the port it listens on
	 */
	public int start(int port) throws Exception {
		char[] password = STORE_PASSWORD.toCharArray();
		if (Files.notExists(keyStore)) {
			String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
			Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048",
					"-validity", "3650", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", keyStore.toString(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD).inheritIO().start();
			if (process.waitFor() != 0) {
				throw new IOException("keytool could not create " + keyStore);
			}
		}
		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(keyStore)) {
			store.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(store, password);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(keyManagers.getKeyManagers(), null, null);

		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/oauth/token", handler("POST", this::token));
		server.createContext("/digitalDeliveryServices/v1/client/userSubscribedProducts", handler("GET", this::subscriptions));
		server.createContext("/digitalDeliveryServices/v1/client/V2/userProductsInfo", handler("POST", this::productsInfo));
		server.createContext("/pdx/api/public/sdk/v1/data-deliveries", handler("GET", this::dataDeliveries));
		server.createContext("/files/", handler("GET", this::file));
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * The bytes of a product file: lines of text made from its delivery, cut to the delivery's size.
	 * @return null when no delivery has that file name
	 */
	public byte[] fileContent(String fileName) {
		for (Object item : catalog.getJSONArray("deliveries")) {
			JSONObject delivery = (JSONObject) item;
			if (fileName(delivery).equals(fileName)) {
				int size = delivery.getInt("size");
				ByteArrayOutputStream content = new ByteArrayOutputStream(size + 100);
				for (int row = 1; content.size() < size; row++) {
					byte[] line = (fileName + "," + delivery.getString("releaseDate") + ",row " + row + "\n").getBytes(StandardCharsets.US_ASCII);
					content.write(line, 0, line.length);
				}
				return Arrays.copyOf(content.toByteArray(), size);
			}
		}
		return null;
	}

	private interface Endpoint {
		void answer(HttpExchange exchange) throws IOException;
	}

	private HttpHandler handler(String method, Endpoint endpoint) {
		return exchange -> {
			try {
				if (!method.equals(exchange.getRequestMethod())) {
					send(exchange, 405, new JSONObject().put("message", "Method not allowed"));
				} else {
					endpoint.answer(exchange);
				}
			} catch (RuntimeException e) {
				send(exchange, 400, new JSONObject().put("message", "Bad request: " + e.getMessage()));
			} finally {
				exchange.close();
			}
		};
	}

	private void token(HttpExchange exchange) throws IOException {
		String expected = catalog.getString("apiKey") + ":" + catalog.getString("sharedSecret");
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		boolean known = header != null && header.startsWith("Basic ")
				&& expected.equals(new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8));
		Map<String, String> form = parseForm(new String(readBody(exchange), StandardCharsets.UTF_8));
		if (!known || !"client_credentials".equals(form.get("grant_type"))) {
			send(exchange, 401, new JSONObject().put("error", "invalid_client").put("message", "Unknown api key or shared secret"));
			return;
		}
		long lifetime = catalog.getLong("tokenLifetimeSeconds");
		String token = UUID.randomUUID().toString();
		tokens.put(token, Instant.now().plusSeconds(lifetime));
		send(exchange, 200, new JSONObject().put("access_token", token).put("expiresIn", lifetime));
	}

	private void subscriptions(HttpExchange exchange) throws IOException {
		if (authorized(exchange)) {
			JSONArray running = new JSONArray();
			for (Object subscription : catalog.getJSONArray("subscriptions")) {
				if (isRunning((JSONObject) subscription)) {
					running.put(subscription);
				}
			}
			send(exchange, 200, running);
		}
	}

	private void productsInfo(HttpExchange exchange) throws IOException {
		if (authorized(exchange)) {
			JSONObject body = new JSONObject(new String(readBody(exchange), StandardCharsets.UTF_8));
			Map<String, String> query = new HashMap<>();
			for (String key : body.keySet()) {
				query.put(key, String.valueOf(body.get(key)));
			}
			JSONArray deliveries = search(exchange, query, true);
			if (deliveries != null) {
				send(exchange, 200, new JSONObject().put("docs", new JSONObject().put("deliveries", deliveries)));
			}
		}
	}

	private void dataDeliveries(HttpExchange exchange) throws IOException {
		if (authorized(exchange)) {
			Map<String, String> query = new HashMap<>();
			for (Map.Entry<String, String> parameter : parseForm(exchange.getRequestURI().getRawQuery()).entrySet()) {
				String name = parameter.getKey();
				query.put(name.isEmpty() ? name : Character.toLowerCase(name.charAt(0)) + name.substring(1), parameter.getValue());
			}
			JSONArray deliveries = search(exchange, query, false);
			if (deliveries != null) {
				send(exchange, 200, new JSONObject().put("deliveries", deliveries));
			}
		}
	}

	private void file(HttpExchange exchange) throws IOException {
		byte[] content = fileContent(exchange.getRequestURI().getPath().substring("/files/".length()));
		if (content == null) {
			send(exchange, 404, new JSONObject().put("message", "No such file"));
			return;
		}
		exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
		exchange.sendResponseHeaders(200, content.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(content);
		} catch (IOException e) {
			// The client cancelled the download and closed the connection.
		}
	}

	/**
	 * The search that both generations share. Names are those of the first-generation body; an empty
	 * value counts as absent.
	 * @param onOrAfter whether laterThanDate keeps releases on that date too, or only later ones
	 * @return the page of deliveries, or null when a 400 was sent
	 */
	private JSONArray search(HttpExchange exchange, Map<String, String> query, boolean onOrAfter) throws IOException {
		query.values().removeIf(String::isEmpty);
		String productName = query.get("productName");
		if (productName == null) {
			send(exchange, 400, new JSONObject().put("message", "The productName is mandatory"));
			return null;
		}
		boolean subscribed = false;
		for (Object subscription : catalog.getJSONArray("subscriptions")) {
			subscribed |= productName.equals(((JSONObject) subscription).getString("productName")) && isRunning((JSONObject) subscription);
		}
		String geography = query.get("geography");
		String granularity = query.get("rosterGranularity");
		if (!"ALL".equals(granularity) && !"DATE".equals(granularity)) {
			granularity = "ENDDATE";
		}
		String dataFormat = query.get("dataFormat");
		LocalDate laterThan = query.containsKey("laterThanDate") ? LocalDate.parse(query.get("laterThanDate"), DateTimeFormatter.ISO_DATE) : LocalDate.MIN;
		boolean preference = Boolean.parseBoolean(query.get("preference"));
		List<Object> preferred = catalog.getJSONArray("preferredDataFormats").toList();

		List<JSONObject> found = new ArrayList<>();
		for (Object item : catalog.getJSONArray("deliveries")) {
			JSONObject delivery = (JSONObject) item;
			int released = LocalDate.parse(delivery.getString("releaseDate")).compareTo(laterThan);
			if (subscribed && productName.equals(delivery.getString("productName"))
					&& (geography == null || geography.equals(delivery.getString("geography")))
					&& granularity.equals(delivery.getString("rosterGranularity"))
					&& (dataFormat == null || dataFormat.equals(delivery.getString("dataFormat")))
					&& (released > 0 || (onOrAfter && released == 0))
					&& (!preference || preferred.contains(delivery.getString("dataFormat")))) {
				found.add(delivery);
			}
		}
		found.sort(Comparator.comparing((JSONObject delivery) -> delivery.getString("releaseDate")).reversed());
		if (Boolean.parseBoolean(query.get("byLatest"))) {
			Set<String> seen = new HashSet<>();
			found.removeIf(delivery -> !seen.add(delivery.getString("geography") + "|" + delivery.getString("rosterGranularity") + "|" + delivery.getString("dataFormat")));
		}

		int pageSize = catalog.getInt("pageSize");
		int pageNumber = Integer.parseInt(query.getOrDefault("pageNumber", "1"));
		JSONArray page = new JSONArray();
		for (int i = (pageNumber - 1) * pageSize; pageNumber >= 1 && i < Math.min(pageNumber * pageSize, found.size()); i++) {
			JSONObject delivery = new JSONObject();
			for (String field : DELIVERY_FIELDS) {
				delivery.put(field, found.get(i).getString(field));
			}
			delivery.put("downloadUrl", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/files/" + fileName(found.get(i)));
			page.put(delivery);
		}
		return page;
	}

	private static String fileName(JSONObject delivery) {
		return delivery.getString("productName") + "_" + delivery.getString("geography") + "_" + delivery.getString("rosterGranularity") + "_"
				+ delivery.getString("vintage") + "_v" + delivery.getString("version") + "." + delivery.getString("dataFormat").toLowerCase();
	}

	private static boolean isRunning(JSONObject subscription) {
		JSONObject license = subscription.getJSONObject("licenseInfo");
		LocalDate today = LocalDate.now();
		return !today.isBefore(LocalDate.parse(license.getString("licenseStartDate"))) && !today.isAfter(LocalDate.parse(license.getString("licenseEndDate")));
	}

	/**
	 * Sends 401 unless the request holds a Bearer token that this stub issued and that has not expired.
	 */
	private boolean authorized(HttpExchange exchange) throws IOException {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		Instant expiry = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7).trim()) : null;
		if (expiry == null || expiry.isBefore(Instant.now())) {
			send(exchange, 401, new JSONObject().put("error", "invalid_token").put("message", "A valid bearer token is required"));
			return false;
		}
		return true;
	}

	private static Map<String, String> parseForm(String form) throws IOException {
		Map<String, String> values = new HashMap<>();
		if (form != null) {
			for (String pair : form.split("&")) {
				int equals = pair.indexOf('=');
				String name = equals < 0 ? pair : pair.substring(0, equals);
				values.put(URLDecoder.decode(name, "UTF-8"), equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
			}
		}
		return values;
	}

	private static byte[] readBody(HttpExchange exchange) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		try (InputStream in = exchange.getRequestBody()) {
			for (int read; (read = in.read(buffer)) != -1;) {
				body.write(buffer, 0, read);
			}
		}
		return body.toByteArray();
	}

	private static void send(HttpExchange exchange, int status, Object json) throws IOException {
		byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		JSONObject catalog = loadCatalog();
		Path keyStore = Paths.get("stub-keystore.p12").toAbsolutePath();
		int port = new DataDeliveryStub(catalog, keyStore).start(8443);
		System.out.println("Data Delivery API stub listening on https://localhost:" + port);
		System.out.println("Trust its certificate with -Djavax.net.ssl.trustStore=" + keyStore + " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD);
		System.out.println("API key: " + catalog.getString("apiKey") + ", shared secret: " + catalog.getString("sharedSecret"));
	}
}
