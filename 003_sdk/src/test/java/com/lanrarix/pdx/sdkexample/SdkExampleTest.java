/*
 * Runs SdkExample.main end to end against a DataDeliveryStub server with three requests: two that
 * match a delivery and one whose version 3 matches none. During the run, System.out is swapped for
 * a buffer; finally restores it and stops the server. The test then compares each saved file with
 * the server's fileContent and checks the no-match message.
 */
package com.lanrarix.pdx.sdkexample;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.pdx.stubs.DataDeliveryStub;
import com.lanrarix.pdx.stubs.TestServers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SdkExampleTest {

	@Test
	void downloadsRequestedFilesAndReportsNoMatch() throws Exception {
		JSONObject catalog = DataDeliveryStub.loadCatalog();
		DataDeliveryStub stub = TestServers.stub(catalog);
		// The folder is made under target, relative to the working directory, and
		// Files.createTempDirectory throws if target does not exist there.
		Path folder = Files.createTempDirectory(Paths.get("target"), "downloads");
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		PrintStream out = System.out;
		System.setOut(new PrintStream(printed, true));
		try {
			// Each group of six gives productName, geography, rosterGranularity, dataFormat,
			// version and vintage, in that order.
			SdkExample.main(new String[] {catalog.getString("apiKey"), catalog.getString("sharedSecret"), "example-app", "localhost:" + stub.start(0), folder.toString(),
					"ParcelBoundaries", "NORTH", "ENDDATE", "CSV", "2", "2026.03",
					"StreetCenterlines", "SOUTH", "DATE", "GPKG", "1", "2026.10",
					"ParcelBoundaries", "SOUTH", "ENDDATE", "CSV", "3", "2026.09"});
		} finally {
			System.setOut(out);
			stub.stop();
		}
		for (String file : new String[] {"ParcelBoundaries_NORTH_ENDDATE_2026.03_v2.csv", "StreetCenterlines_SOUTH_DATE_2026.10_v1.gpkg"}) {
			assertArrayEquals(stub.fileContent(file), Files.readAllBytes(folder.resolve(file)));
		}
		assertTrue(printed.toString().contains("No delivery of ParcelBoundaries SOUTH CSV matches version 3 and vintage 2026.09."), printed.toString());
	}
}
