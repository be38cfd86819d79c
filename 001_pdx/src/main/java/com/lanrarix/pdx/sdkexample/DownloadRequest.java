package com.lanrarix.pdx.sdkexample;

/**
 * An immutable set of values naming one product file to download. Every value is stored exactly as
 * passed, and nulls are accepted.
 */
public class DownloadRequest {

	private final String productName;
	private final String geography;
	private final String rosterGranularity;
	private final String dataFormat;
	private final String version;
	private final String vintage;


	public String getProductName() {
		return productName;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public String getVersion() {
		return version;
	}

	public String getGeography() {
		return geography;
	}

	public String getRosterGranularity() {
		return rosterGranularity;
	}

	public String getVintage() {
		return vintage;
	}

	/**
	 * @param productName name of the product to be downloaded
	 * @param geography geography of the product to be downloaded
	 * @param rosterGranularity the roster granularity of the product to be downloaded
	 * @param version the version of the product to be downloaded
	 * @param dataFormat the format of the file to be downloaded
	 * @param vintage the vintage of the product to be downloaded
	 */

	public DownloadRequest(String productName, String geography, String rosterGranularity, String dataFormat, String version, String vintage) {
		// Arguments go dataFormat before version, although the list above names version first. All
		// six are Strings, so swapping any two of them still compiles.
		this.productName = productName;
		this.geography = geography;
		this.rosterGranularity = rosterGranularity;
		this.dataFormat = dataFormat;
		this.version = version;
		this.vintage = vintage;
	}
}
