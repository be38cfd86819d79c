/*
 * Tests the second-generation DataDeliveryClient against an HTTPS server built by
 * DataDeliveryStub. startStub starts the server on a free port and keeps host as localhost:port,
 * which every client receives through setApiHost; stopStub shuts the server down after all tests.
 * Each test opens its own client in try-with-resources. The tests cover subscriptions,
 * authorization failures that must not use up pooled connections, paged and filtered searches,
 * downloads with progress, cancellation and broken connections, a caller's own HTTP client, proxy
 * authentication, and reuse of a token until it expires.
 */
package com.lanrarix.pdx.sdk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.DataDeliveriesSearchResult;
import com.lanrarix.pdx.sdk.models.DataDelivery;
import com.lanrarix.pdx.sdk.models.ProductSubscription;
import com.lanrarix.pdx.sdk.models.ProxyConnectionInfo;
import com.lanrarix.pdx.stubs.DataDeliveryStub;
import com.lanrarix.pdx.stubs.TestServers;

import java.io.ByteArrayOutputStream;
import java.net.URL;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.http.HttpRequestInterceptor;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DataDeliveryClientTest {

	private static final String PRODUCT = "ParcelBoundaries";
	private static final String BIG_FILE = "ParcelBoundaries_NORTH_ENDDATE_2026.09_v1.csv";
	private static JSONObject catalog;
	private static DataDeliveryStub stub;
	private static String host;

	@BeforeAll
	static void startStub() throws Exception {
		catalog = DataDeliveryStub.loadCatalog();
		stub = TestServers.stub(catalog);
		host = "localhost:" + stub.start(0);
	}

	@AfterAll
	static void stopStub() {
		stub.stop();
	}

	private static DataDeliveryClient client(String sharedSecret) throws DataDeliveryClientException {
		DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), sharedSecret, "test-app");
		client.setApiHost(host);
		return client;
	}

	private static DataDeliveryClient client() throws DataDeliveryClientException {
		return client(catalog.getString("sharedSecret"));
	}

	/**
	 * Gives one line per delivery including granularity, such as "NORTH ENDDATE CSV 2026.09 v1
	 * 2026-09-30". A null delivery list ends in a NullPointerException.
	 */
	private static List<String> describe(DataDeliveriesSearchResult result) {
		return result.getDeliveries().stream()
				.map(d -> d.getGeography() + " " + d.getRosterGranularity() + " " + d.getDataFormat() + " " + d.getVintage() + " v" + d.getVersion() + " " + d.getReleaseDate())
				.collect(Collectors.toList());
	}

	private static List<String> names(List<ProductSubscription> products) {
		return products.stream().map(ProductSubscription::getProductName).collect(Collectors.toList());
	}

	@Test
	void listsRunningSubscriptionsOnly() throws Exception {
		try (DataDeliveryClient client = client()) {
			List<ProductSubscription> products = client.getAvailableProducts();
			assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(products));
			// The first running subscription's licence must end on 2099-12-31. The server lists
			// only subscriptions whose licence period contains today.
			assertEquals("2099-12-31", products.get(0).getLicenseInfo().getLicenseEndDate());
		}
	}

	@Test
	void rejectsWrongSharedSecretAndBlankArguments() throws Exception {
		try (DataDeliveryClient client = client("wrong-secret")) {
			// The token endpoint answers 401 because the Basic credentials do not equal
			// apiKey:sharedSecret.
			DataDeliveryClientException e = assertThrows(DataDeliveryClientException.class, client::getAvailableProducts);
			assertTrue(e.getMessage().startsWith("Authorization failed"), e.getMessage());
			// More refusals than the pool holds connections: each one must give its connection back.
			assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
				// If a refusal kept hold of its connection, later calls would wait for a free one
				// until the 20-second timeout fails the test.
				for (int i = 0; i < 11; i++) {
					assertThrows(DataDeliveryClientException.class, client::getAvailableProducts);
				}
			});
		}
		// An appId of only a space makes the constructor itself throw, before any request is sent.
		assertThrows(DataDeliveryClientException.class, () -> new DataDeliveryClient("key", "secret", " "));
	}

	@Test
	void searchesDeliveriesByFilterAndPage() throws Exception {
		try (DataDeliveryClient client = client()) {
			// Matches are sorted newest release first and split into pages. Page 1 holds the two
			// newest NORTH CSV deliveries.
			assertEquals(Arrays.asList("NORTH ENDDATE CSV 2026.09 v1 2026-09-30", "NORTH ENDDATE CSV 2026.06 v1 2026-06-30"),
					describe(client.getDeliveries(PRODUCT, 1, "ENDDATE", "NORTH", null, "CSV")));
			assertEquals(Arrays.asList("NORTH ENDDATE CSV 2026.03 v2 2026-04-20", "NORTH ENDDATE CSV 2026.03 v1 2026-03-31"),
					describe(client.getDeliveries(PRODUCT, 2, "ENDDATE", "NORTH", null, "CSV")));
			// A page past the last match gives an empty list, not null.
			assertEquals(Arrays.asList(), describe(client.getDeliveries(PRODUCT, 3, "ENDDATE", "NORTH", null, "CSV")));
			// The overload without a format searches ALL granularity, and that has a single NORTH
			// delivery, released 2026-10-05.
			assertEquals(Arrays.asList("NORTH ALL CSV 2026.09 v1 2026-10-05"), describe(client.getDeliveries(PRODUCT, 1, "ALL", "NORTH")));
			// Second-generation searches call search with onOrAfter false, so the 2026-06-30
			// release is excluded here. The first-generation getProductInfo keeps it.
			assertEquals(Arrays.asList("SOUTH ENDDATE CSV 2026.09 v1 2026-09-30"),
					describe(client.getDeliveries(PRODUCT, 1, "ENDDATE", "SOUTH", LocalDate.of(2026, 6, 30))));
		}
	}

	@Test
	void searchesDeliveriesInPreferredFormats() throws Exception {
		try (DataDeliveryClient client = client()) {
			// Preference true gives the same result as a CSV filter, because GPKG is not among the
			// catalog's preferred formats.
			assertEquals(Arrays.asList("NORTH ENDDATE CSV 2026.09 v1 2026-09-30", "NORTH ENDDATE CSV 2026.06 v1 2026-06-30"),
					describe(client.getDeliveries(PRODUCT, 1, "ENDDATE", "NORTH", null, true)));
		}
	}

	@Test
	void searchesLatestDeliveries() throws Exception {
		try (DataDeliveryClient client = client()) {
			// Latest keeps the newest delivery for each combination of geography, granularity and
			// format. The overload with "GPKG" at 547 then keeps only that format.
			assertEquals(Arrays.asList("NORTH ENDDATE CSV 2026.09 v1 2026-09-30", "NORTH ENDDATE GPKG 2026.09 v1 2026-09-30"),
					describe(client.getLatestDeliveries(PRODUCT, 1, "ENDDATE", "NORTH")));
			assertEquals(Arrays.asList("NORTH ENDDATE GPKG 2026.09 v1 2026-09-30"), describe(client.getLatestDeliveries(PRODUCT, 1, "ENDDATE", "NORTH", "GPKG")));
		}
	}

	@Test
	void reportsApiErrorWithStatusAndBody() throws Exception {
		try (DataDeliveryClient client = client()) {
			// The exception message must carry both the status code and the JSON body, "The
			// productName is mandatory".
			DataDeliveryClientException e = assertThrows(DataDeliveryClientException.class, () -> client.getDeliveries(null, 1, "ENDDATE", "NORTH"));
			assertTrue(e.getMessage().contains("status code in response is : 400"), e.getMessage());
			assertTrue(e.getMessage().contains("The productName is mandatory"), e.getMessage());
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// A missing file gives 404 with "No such file", and nothing may be written to the
			// stream.
			e = assertThrows(DataDeliveryClientException.class, () -> client.downloadProductFile("https://" + host + "/files/missing.csv", output));
			assertTrue(e.getMessage().contains("status code in response is : 404") && e.getMessage().contains("No such file"), e.getMessage());
			assertEquals(0, output.size());
		}
	}

	@Test
	void downloadsFileWithProgressAndCompletion() throws Exception {
		List<Long> progress = new ArrayList<>();
		long[] completed = new long[1];
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		try (DataDeliveryClient client = client()) {
			// The first progress report must come at 1024 bytes read. The completion callback
			// stores the total length, which must be 5000000.
			client.downloadProductFile("https://" + host + "/files/" + BIG_FILE, output, (url, length, read) -> progress.add(read),
					(url, length, read) -> (completed[0] = length) > 0);
		}
		assertArrayEquals(stub.fileContent(BIG_FILE), output.toByteArray());
		assertEquals(1024L, progress.get(0));
		assertEquals(5000000L, completed[0]);
	}

	@Test
	void cancelledDownloadEndsQuietly() throws Exception {
		ByteArrayOutputStream output = new ByteArrayOutputStream();
		boolean[] completed = new boolean[1];
		try (DataDeliveryClient client = client()) {
			// A progress callback that returns false ends the download without an exception. Only
			// part of the file is written, and the completion callback is never called.
			client.downloadProductFile("https://" + host + "/files/" + BIG_FILE, output, (url, length, read) -> false, (url, length, read) -> completed[0] = true);
		}
		assertTrue(output.size() > 0 && output.size() < 5000000, "bytes written: " + output.size());
		assertTrue(!completed[0]);
	}

	@Test
	void downloadThatBreaksOffThrows() throws Exception {
		// Resources close in reverse order, so the broken server closes before the client.
		try (DataDeliveryClient client = client(); TestServers.BrokenDownload broken = new TestServers.BrokenDownload()) {
			assertThrows(DataDeliveryClientException.class, () -> client.downloadProductFile(broken.url, new ByteArrayOutputStream(), (url, length, read) -> {
				broken.breakOff();
				return true;
			}));
		}
	}

	@Test
	void usesCallersOwnClientAndContext() throws Exception {
		// The caller supplies the HTTP client and the context. Try-with-resources closes the
		// DataDeliveryClient first and the HttpClient last.
		try (CloseableHttpClient http = HttpClients.createDefault();
				DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), catalog.getString("sharedSecret"), "test-app", http, HttpClientContext.create())) {
			client.setApiHost(host);
			assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client.getAvailableProducts()));
		}
	}

	@Test
	void worksThroughProxyWithBasicAuth() throws Exception {
		try (TestServers.Tinyproxy proxy = new TestServers.Tinyproxy("proxy-user", "proxy-pass")) {
			URL proxyUrl = new URL("http://127.0.0.1:" + proxy.port);
			assertFalse(new ProxyConnectionInfo("proxy-user", "proxy-pass", proxyUrl).toString().contains("proxy-pass"));
			try (DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), catalog.getString("sharedSecret"), "test-app", proxyUrl, "proxy-user", "proxy-pass")) {
				client.setApiHost(host);
				assertEquals(Arrays.asList(PRODUCT, "StreetCenterlines"), names(client.getAvailableProducts()));
				DataDelivery delivery = client.getDeliveries("StreetCenterlines", 1, "DATE", "SOUTH", null, "CSV").getDeliveries().get(0);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				client.downloadProductFile(delivery.getDownloadUrl(), output);
				assertArrayEquals(stub.fileContent("StreetCenterlines_SOUTH_DATE_2026.10_v1.csv"), output.toByteArray());
			}
			// With a wrong proxy password, the first API call must fail.
			try (DataDeliveryClient client = new DataDeliveryClient(catalog.getString("apiKey"), catalog.getString("sharedSecret"), "test-app", proxyUrl, "proxy-user", "wrong")) {
				client.setApiHost(host);
				assertThrows(DataDeliveryClientException.class, client::getAvailableProducts);
			}
		}
	}

	@Test
	void reusesTokenUntilItExpires() throws Exception {
		// A separate server on its own port, whose tokens expire one second after they are issued,
		// so the other tests' server is unaffected.
		JSONObject shortLived = DataDeliveryStub.loadCatalog().put("tokenLifetimeSeconds", 1);
		DataDeliveryStub shortStub = TestServers.stub(shortLived);
		int port = shortStub.start(0);
		List<String> tokens = new ArrayList<>();
		// The interceptor records only Bearer headers, so it catches API calls and not the
		// Basic-authenticated token request.
		try (CloseableHttpClient http = HttpClients.custom().addInterceptorLast((HttpRequestInterceptor) (request, context) -> {
			if (request.getFirstHeader("Authorization").getValue().startsWith("Bearer ")) {
				tokens.add(request.getFirstHeader("Authorization").getValue());
			}
		}).build(); DataDeliveryClient client = new DataDeliveryClient(shortLived.getString("apiKey"), shortLived.getString("sharedSecret"), "test-app", http, null)) {
			client.setApiHost("localhost:" + port);
			client.getAvailableProducts();
			client.getAvailableProducts();
			// The first two calls fall within the one-second lifetime and must send the same
			// token. After 1.5 seconds the token has expired, so the third call must send a new
			// one.
			Thread.sleep(1500);
			client.getAvailableProducts();
		} finally {
			shortStub.stop();
		}
		assertEquals(tokens.get(0), tokens.get(1));
		assertNotEquals(tokens.get(1), tokens.get(2));
	}
}
