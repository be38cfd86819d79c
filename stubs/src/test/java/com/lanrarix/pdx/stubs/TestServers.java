package com.lanrarix.pdx.stubs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.json.JSONObject;

/**
 * The servers that the clients' tests run against: the stub, trusted through javax.net.ssl.trustStore,
 * and a tinyproxy process that asks for BasicAuth.
 */
public final class TestServers {

	private TestServers() {
	}

	/**
	 * A stub for catalog, not yet started, whose certificate this JVM trusts.
	 */
	public static DataDeliveryStub stub(JSONObject catalog) {
		Path keyStore = Paths.get("target", "stub-keystore.p12").toAbsolutePath();
		System.setProperty("javax.net.ssl.trustStore", keyStore.toString());
		System.setProperty("javax.net.ssl.trustStorePassword", DataDeliveryStub.STORE_PASSWORD);
		return new DataDeliveryStub(catalog, keyStore);
	}

	/**
	 * tinyproxy on a free port of 127.0.0.1, with a config of its own that asks for user and password.
	 */
	public static final class Tinyproxy implements AutoCloseable {
		public final int port;
		private final Process process;

		public Tinyproxy(String user, String password) throws Exception {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Path folder = Files.createTempDirectory(Paths.get("target"), "tinyproxy");
			Path config = folder.resolve("tinyproxy.conf");
			Files.write(config, Arrays.asList("Port " + port, "Listen 127.0.0.1", "Allow 127.0.0.1", "BasicAuth " + user + " " + password, "Timeout 60"));
			process = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
					.redirectOutput(folder.resolve("tinyproxy.log").toFile()).start();
			for (long end = System.currentTimeMillis() + 10000;; Thread.sleep(100)) {
				try (Socket probe = new Socket()) {
					probe.connect(new InetSocketAddress("127.0.0.1", port), 500);
					return;
				} catch (IOException e) {
					if (System.currentTimeMillis() > end) {
						close();
						throw e;
					}
				}
			}
		}

		@Override
		public void close() throws InterruptedException {
			process.destroy();
			process.waitFor();
		}
	}
}
