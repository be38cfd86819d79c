/*
 * Callback taking a location, a total length and the progress so far, and returning a boolean.
 */
package com.lanrarix.pdx.sdk;

public interface DownloadProgressCallback {
	public boolean downloadProgress(String location, long length, long progress);
}
