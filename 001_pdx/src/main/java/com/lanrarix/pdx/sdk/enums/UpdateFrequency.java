/*
 * Lists three update frequencies: monthly, yearly and quarterly.
 */
package com.lanrarix.pdx.sdk.enums;

public enum UpdateFrequency {
	MONTHLY, YEARLY, QUARTERLY
}
