/*
 * Serializable bean of plain strings, with one getter and one setter per field, that describes one
 * delivered product file. Search results of both client generations hold lists of it. SdkExample
 * picks one by comparing version and vintage with a request, and names the saved file after the
 * part of downloadUrl that follows its last slash.
 */
package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;

/**
 * One delivered product file and the URL to download it from; releaseDate is yyyy-MM-dd.
 */
public class DataDelivery implements Serializable {

	private String productName;
	private String geography;
	private String rosterGranularity;
	private String dataFormat;
	/**
	 * SdkExample compares this value with the request as an exact string, together with vintage,
	 * so a request for version "2" does not match a delivery whose version is "02".
	 */
	private String version;
	private String vintage;
	private String releaseDate;
	private String downloadUrl;

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getGeography() {
		return geography;
	}

	public void setGeography(String geography) {
		this.geography = geography;
	}

	public String getRosterGranularity() {
		return rosterGranularity;
	}

	public void setRosterGranularity(String rosterGranularity) {
		this.rosterGranularity = rosterGranularity;
	}

	public String getDataFormat() {
		return dataFormat;
	}

	public void setDataFormat(String dataFormat) {
		this.dataFormat = dataFormat;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getVintage() {
		return vintage;
	}

	public void setVintage(String vintage) {
		this.vintage = vintage;
	}

	public String getReleaseDate() {
		return releaseDate;
	}

	public void setReleaseDate(String releaseDate) {
		this.releaseDate = releaseDate;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
	}
}
