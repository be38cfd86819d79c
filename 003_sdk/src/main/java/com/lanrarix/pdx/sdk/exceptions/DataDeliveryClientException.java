/*
 * Checked exception whose message names the error type, optionally wrapping the underlying cause
 * for callers to inspect.
 */
package com.lanrarix.pdx.sdk.exceptions;

public class DataDeliveryClientException extends Exception {
    private static final long serialVersionUID = 1L;
    public DataDeliveryClientException(String errorType) {
        super(errorType);
    }
    public DataDeliveryClientException(String errorType, Throwable e){
        super(errorType,e);
    }
}
