/*
 * Command-line program that downloads chosen product files with the second-generation
 * DataDeliveryClient. main checks the arguments and splits them into DownloadRequests, creates the
 * output folder, and opens one client for all requests, pointed at the given API host. For each
 * request, download walks the getDeliveries pages until a delivery has the wanted version and
 * vintage. A DataDeliveryClientException prints its message and exits with status 1, which skips
 * any later requests.
 */
package com.lanrarix.pdx.sdkexample;

import com.lanrarix.pdx.sdk.DataDeliveryClient;
import com.lanrarix.pdx.sdk.DownloadProgressCallback;
import com.lanrarix.pdx.sdk.exceptions.DataDeliveryClientException;
import com.lanrarix.pdx.sdk.models.DataDelivery;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Downloads the product files named by DownloadRequests into a folder, with the second-generation
 * DataDeliveryClient.
 */
public class SdkExample {

	public static void main(String[] args) throws Exception {
		// Five fixed arguments come first, followed by whole groups of six, so 11 is the minimum.
		// For example, 17 arguments pass (5 + 12), while 14 fail because 9 % 6 is 3.
		if (args.length < 11 || (args.length - 5) % 6 != 0) {
			System.out.println("Usage: SdkExample apiKey sharedSecret appId apiHost outputFolder"
					+ " (productName geography rosterGranularity dataFormat version vintage)...");
			return;
		}
		List<DownloadRequest> requests = new ArrayList<>();
		for (int i = 5; i < args.length; i += 6) {
			requests.add(new DownloadRequest(args[i], args[i + 1], args[i + 2], args[i + 3], args[i + 4], args[i + 5]));
		}
		Path folder = Paths.get(args[4]);
		Files.createDirectories(folder);
		// Try-with-resources closes the client after the last request or when an exception leaves
		// the loop.
		try (DataDeliveryClient client = new DataDeliveryClient(args[0], args[1], args[2])) {
			client.setApiHost(args[3]);
			for (DownloadRequest request : requests) {
				download(client, request, folder);
			}
		} catch (DataDeliveryClientException e) {
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Walks the search pages until a delivery has the request's version and vintage, and downloads
	 * its file into folder.
	 */
	private static void download(DataDeliveryClient client, DownloadRequest request, Path folder) throws DataDeliveryClientException, IOException {
		// The loop has no upper bound: it ends only on a match or on a null or empty page.
		for (int page = 1;; page++) {
			List<DataDelivery> deliveries = client.getDeliveries(request.getProductName(), page, request.getRosterGranularity(),
					request.getGeography(), null, request.getDataFormat()).getDeliveries();
			if (deliveries == null || deliveries.isEmpty()) {
				System.out.println("No delivery of " + request.getProductName() + " " + request.getGeography() + " " + request.getDataFormat()
						+ " matches version " + request.getVersion() + " and vintage " + request.getVintage() + ".");
				return;
			}
			for (DataDelivery delivery : deliveries) {
				if (Objects.equals(request.getVersion(), delivery.getVersion()) && Objects.equals(request.getVintage(), delivery.getVintage())) {
					String url = delivery.getDownloadUrl();
					// The file name is the part of the URL after its last slash, so
					// ".../files/StreetCenterlines_SOUTH_DATE_2026.10_v1.gpkg" is saved under that
					// name. Files.newOutputStream truncates a file that already has the name.
					Path file = folder.resolve(url.substring(url.lastIndexOf('/') + 1));
					DownloadProgressCallback progress = (location, length, read) -> {
						System.out.println("Downloading " + location + ": " + read + " of " + length + " bytes");
						return true;
					};
					DownloadProgressCallback complete = (location, length, read) -> {
						System.out.println("Download of " + location + " is complete: " + read + " bytes");
						return true;
					};
					try (OutputStream output = Files.newOutputStream(file)) {
						client.downloadProductFile(url, output, progress, complete);
					}
					// Files.size runs after the stream is closed, so it counts every written byte.
					// The return that follows saves only the first matching delivery.
					System.out.println("Saved " + file + " (" + Files.size(file) + " bytes)");
					return;
				}
			}
		}
	}
}
