/*
 * Checked exception that carries only a message; AuthorizationService throws it when a token
 * request fails.
 */
package com.lanrarix.pdx.sdk.exceptions;

public class DataDeliveryClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public DataDeliveryClientException(String errMsg) {
		super(errMsg);
	}
}
