package com.lanrarix.pdx.stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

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
		/** What tinyproxy logged, complete once it is closed. */
		public final Path log;
		private final Process process;

		public Tinyproxy(String user, String password) throws Exception {
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Path folder = Files.createTempDirectory(Paths.get("target"), "tinyproxy");
			Path config = folder.resolve("tinyproxy.conf");
			log = folder.resolve("tinyproxy.log");
			Files.write(config, Arrays.asList("Port " + port, "Listen 127.0.0.1", "Allow 127.0.0.1", "BasicAuth " + user + " " + password, "Timeout 60"));
			process = new ProcessBuilder("tinyproxy", "-d", "-c", config.toString()).redirectErrorStream(true)
					.redirectOutput(log.toFile()).start();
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

	/**
	 * A plain HTTP server on 127.0.0.1 that answers one download with the first 8192 bytes of a
	 * longer file, then, once breakOff() is called, resets the connection: a transfer that breaks off.
	 */
	public static final class BrokenDownload implements AutoCloseable {
		public final String url;
		private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		private final CountDownLatch breakOff = new CountDownLatch(1);
		private final Thread thread;

		public BrokenDownload() throws IOException {
			url = "http://127.0.0.1:" + server.getLocalPort() + "/files/broken.csv";
			thread = new Thread(() -> {
				try (Socket socket = server.accept()) {
					OutputStream out = socket.getOutputStream();
					out.write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes("US-ASCII"));
					out.write(new byte[8192]);
					out.flush();
					breakOff.await();
					socket.setSoLinger(true, 0);
				} catch (IOException | InterruptedException e) {
					// The test sees what the client made of it.
				}
			});
			thread.start();
		}

		public void breakOff() {
			breakOff.countDown();
		}

		@Override
		public void close() throws IOException, InterruptedException {
			breakOff();
			server.close();
			thread.join();
		}
	}
}
