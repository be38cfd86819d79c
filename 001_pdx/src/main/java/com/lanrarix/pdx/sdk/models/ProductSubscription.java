/*
 * Serializable bean for one subscription: product name, geography, roster granularity, update
 * frequency and license info. Each field has a plain getter and setter with no validation, and
 * nulls are accepted. The update frequency is held as a String rather than the UpdateFrequency
 * enum, so any text can be stored.
 */
package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;

public class ProductSubscription implements Serializable {

	private String productName;
	private String geography;
	private String rosterGranularity;
	private String updateFrequency;
	private LicenseInfo licenseInfo;

	public LicenseInfo getLicenseInfo() {
		return licenseInfo;
	}

	public void setLicenseInfo(LicenseInfo licenseInfo) {
		this.licenseInfo = licenseInfo;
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

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getUpdateFrequency() {
		return updateFrequency;
	}

	public void setUpdateFrequency(String updateFrequency) {
		this.updateFrequency = updateFrequency;
	}
}
