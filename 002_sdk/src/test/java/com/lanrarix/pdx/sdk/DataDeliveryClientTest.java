/*
 * Exercises the first-generation DataDeliveryClient against a local HTTPS server that
 * DataDeliveryStub builds from catalog.json. startStub must run first, because every helper reads
 * catalog and baseUrl, which it sets; stopStub shuts the server down after all tests.
 * client(sharedSecret) gives each client its own AuthorizationService aimed at the server's
 * /oauth/token, and then points the client at the server's API prefix. The tests compare product
 * names and one-line delivery descriptions made by names and describe, so the expected strings
 * follow the catalog's data and the server's search rules.
 */
package com.lanrarix.pdx.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.ProductInfo;
import com.lanrarix.pdx.sdk.models.ProductSubscription;
import com.lanrarix.pdx.sdk.models.ProxyConnectionInfo;
import com.lanrarix.pdx.stubs.DataDeliveryStub;
import com.lanrarix.pdx.stubs.TestServers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataDeliveryClientTest {

	private static final String PRODUCT = "ParcelBoundaries";
	/**
	 * Named the way the server's fileName joins product, geography, granularity, vintage, "v" plus
	 * version, and the lower-case format; downloadsFileAndCancels expects this file to be 5000000
	 * bytes long.
	 */
	private static final String BIG_FILE = "ParcelBoundaries_NORTH_ENDDATE_2026.09_v1.csv";
	private static JSONObject catalog;
	private static DataDeliveryStub stub;
	private static String baseUrl;

	@BeforeAll
	static void startStub() throws Exception {
		catalog = DataDeliveryStub.loadCatalog();
		stub = TestServers.stub(catalog);
		baseUrl = "https://localhost:" + stub.start(0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	private static AuthorizationService authService(String sharedSecret) {
		// The same shared secret goes to both the token service and the client, so a wrong one
		// fails when the token is fetched. The server answers 401 unless the Basic credentials
		// equal apiKey:sharedSecret.
		return new AuthorizationService(catalog.getString("apiKey"), sharedSecret, HttpClients.createDefault(), baseUrl + "/oauth/token");
	}

	private static DataDeliveryClient client(String sharedSecret) throws DataDeliveryClientException {
		DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), sharedSecret, null, authService(sharedSecret), "test-app");
		// The server answers first-generation calls under this prefix, at
		// client/userSubscribedProducts and client/V2/userProductsInfo.
		client.setApiUrl(baseUrl + "/digitalDeliveryServices/v1/");
		return client;
	}

	private static DataDeliveryClient client() throws DataDeliveryClientException {
		return client(catalog.getString("sharedSecret"));
	}

	/**
	 * Gives one line per delivery, such as "SOUTH CSV 2026.09 v1 2026-09-30". A null docs object
	 * or a null delivery list ends in a NullPointerException, which fails the test.
	 */
	private static List<String> describe(ProductInfo info) {
		return info.getDocs().getDeliveries().stream()
				.map(d -> d.getGeography() + " " + d.getDataFormat() + " " + d.getVintage() + " v" + d.getVersion() + " " + d.getReleaseDate())
				.collect(Collectors.toList());
	}

	private static List<String> names(List<ProductSubscription> products) {
		return products.stream().map(ProductSubscription::getProductName).collect(Collectors.toList());
	}

	@Test
	void listsAvailableProducts() throws Exception {
		// The server lists only subscriptions whose licence period contains today, and it keeps
		// them in catalog order.
		assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client().getAvailableProducts()));
	}

	@Test
	void getsProductInfoWithAndWithoutMinReleaseDate() throws Exception {
		// The date filter keeps a release dated 2026-06-30 as well as later ones, because
		// productsInfo calls search with onOrAfter true. Results come newest first.
		assertEquals(Arrays.asList("SOUTH CSV 2026.09 v1 2026-09-30", "SOUTH CSV 2026.06 v1 2026-06-30"),
				describe(client().getProductInfo(PRODUCT, 1, "ENDDATE", "SOUTH", LocalDate.of(2026, 6, 30))));
		// With no date filter and the third page, the results reach the older 2026.03 releases.
		// Version 2 comes first because its release date, 2026-04-20, is later than that of
		// version 1.
		assertEquals(Arrays.asList("NORTH CSV 2026.03 v2 2026-04-20", "NORTH CSV 2026.03 v1 2026-03-31"),
				describe(client().getProductInfo(PRODUCT, 3, "ENDDATE", "NORTH")));
	}

	@Test
	void reportsApiErrorsAndGivesTheirConnectionsBack() throws Exception {
		DataDeliveryClient client = client();
		// More errors than the pool holds connections: each one must give its connection back.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			// If any error kept hold of its connection, a later call would wait for a free one,
			// and assertTimeoutPreemptively would fail the test after 20 seconds.
			for (int i = 0; i < 11; i++) {
				// A null product name makes the server answer 400 with "The productName is
				// mandatory", and the exception must carry that status code.
				DataDeliveryClientException e = assertThrows(DataDeliveryClientException.class, () -> client.getProductInfo(null, 1, "ENDDATE", "NORTH"));
				assertTrue(e.getMessage().contains("status code in response is : 400"), e.getMessage());
			}
		});
		assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client.getAvailableProducts()));
	}

	@Test
	void getsLatestProductInfoWithAndWithoutPreference() throws Exception {
		DataDeliveryClient client = client();
		// Latest keeps only the newest delivery for each combination of geography, granularity and
		// format. NORTH therefore gives one CSV file and one GPKG file, both released on
		// 2026-09-30.
		assertEquals(Arrays.asList("NORTH CSV 2026.09 v1 2026-09-30", "NORTH GPKG 2026.09 v1 2026-09-30"),
				describe(client.getLatestProductInfo(PRODUCT, 1, "ENDDATE", "NORTH")));
		// With no geography and preference true, only formats in the catalog's
		// preferredDataFormats are kept. Here that drops GPKG and leaves the newest CSV delivery
		// for each geography.
		assertEquals(Arrays.asList("NORTH CSV 2026.09 v1 2026-09-30", "SOUTH CSV 2026.09 v1 2026-09-30"),
				describe(client.getLatestProductInfo(PRODUCT, 1, "ENDDATE", null, true)));
	}

	@Test
	void downloadsFileAndCancels() throws Exception {
		String url = baseUrl + "/files/" + BIG_FILE;
		List<Long> progress = new ArrayList<>();
		long[] completed = new long[1];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		// The progress callback records each running byte count, and the first count must be 1024.
		// The completion callback stores the total length, which must be 5000000.
		client().downloadProductFile(url, output, (location, length, read) -> progress.add(read), (location, length, read) -> (completed[0] = length) > 0);
		assertArrayEquals(stub.fileContent(BIG_FILE), output.toByteArray());
		assertEquals(1024L, progress.get(0));
		assertEquals(5000000L, completed[0]);

		ByteArrayOutputStream cancelled = new ByteArrayOutputStream();
		// A progress callback that returns false stops the download without an exception, so the
		// stream gets some bytes but not the whole file.
		client().downloadProductFile(url, cancelled, (location, length, read) -> false);
		assertTrue(cancelled.size() > 0 && cancelled.size() < 5000000, "bytes written: " + cancelled.size());

		ByteArrayOutputStream missing = new ByteArrayOutputStream();
		// For a file that is not in the catalog, the server sends 404 with the JSON message "No
		// such file". The exception must carry both, and nothing may be written to the stream.
		DataDeliveryClientException e = assertThrows(DataDeliveryClientException.class, () -> client().downloadProductFile(baseUrl + "/files/missing.csv", missing));
		assertTrue(e.getMessage().contains("status code in response is : 404") && e.getMessage().contains("No such file"), e.getMessage());
		assertEquals(0, missing.size());
	}

	@Test
	void downloadThatBreaksOffThrowsWithAndWithoutCompleteCallback() throws Exception {
		for (boolean withCompleteCallback : new boolean[] {false, true}) {
			try (TestServers.BrokenDownload broken = new TestServers.BrokenDownload()) {
				// Each progress report calls breakOff, so the connection breaks after the first
				// bytes arrive, and both download overloads must then throw instead of returning.
				DownloadProgressCallback progress = (location, length, read) -> {
					broken.breakOff();
					return true;
				};
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				DataDeliveryClient client = client();
				assertThrows(DataDeliveryClientException.class, () -> {
					if (withCompleteCallback) {
						client.downloadProductFile(broken.url, output, progress, (location, length, read) -> true);
					} else {
						client.downloadProductFile(broken.url, output, progress);
					}
				});
			}
		}
	}

	private static DataDeliveryClient proxyClient(int port, String proxyPassword) throws Exception {
		DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), catalog.getString("sharedSecret"), null,
				authService(catalog.getString("sharedSecret")), "test-app", new URL("http://127.0.0.1:" + port), "proxy-user", proxyPassword);
		client.setApiUrl(baseUrl + "/digitalDeliveryServices/v1/");
		return client;
	}

	@Test
	void worksThroughProxyWithBasicAuth() throws Exception {
		try (TestServers.Tinyproxy proxy = new TestServers.Tinyproxy("proxy-user", "proxy-pass")) {
			DataDeliveryClient client = proxyClient(proxy.port, "proxy-pass");
			assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client.getAvailableProducts()));
			assertEquals(Arrays.asList("SOUTH CSV 2026.10 v1 2026-10-01", "SOUTH GPKG 2026.10 v1 2026-10-01"),
					describe(client.getLatestProductInfo("StreetCenterlines", 1, "DATE", "SOUTH", false)));
			assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client.getAvailableProducts()));
			assertThrows(DataDeliveryClientException.class, () -> proxyClient(proxy.port, "wrong").getAvailableProducts());
			// The string form of ProxyConnectionInfo must not show the proxy password.
			assertFalse(new ProxyConnectionInfo("proxy-user", "proxy-pass", new URL("http://127.0.0.1:" + proxy.port)).toString().contains("proxy-pass"));
			proxy.close();
			// One tunnel for the token and one that all three API calls share.
			assertEquals(2, Files.readAllLines(proxy.log).stream().filter(line -> line.contains("Established connection")).count());
		}
	}

	@Test
	void rejectsWrongSharedSecret() throws Exception {
		// The server rejects the Basic credentials with 401, and the client's message must start
		// with "Authorization failed".
		DataDeliveryClientException e = assertThrows(DataDeliveryClientException.class, () -> client("wrong-secret").getAvailableProducts());
		assertTrue(e.getMessage().startsWith("Authorization failed"), e.getMessage());
	}
}
