package com.lanrarix.pdx.sdk.models;

import java.io.Serializable;

/**
 * The licence period of a product subscription, with both dates as yyyy-MM-dd Strings.
 */
public class LicenseInfo implements Serializable {

	private String licenseStartDate;
	private String licenseEndDate;

	public String getLicenseStartDate() {
		return licenseStartDate;
	}

	public void setLicenseStartDate(String licenseStartDate) {
		this.licenseStartDate = licenseStartDate;
	}

	public String getLicenseEndDate() {
		return licenseEndDate;
	}

	public void setLicenseEndDate(String licenseEndDate) {
		this.licenseEndDate = licenseEndDate;
	}
}
