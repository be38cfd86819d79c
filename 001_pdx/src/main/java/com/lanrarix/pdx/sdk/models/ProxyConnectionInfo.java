package com.lanrarix.pdx.sdk.models;

import java.net.URL;

/**
 * Holds proxy settings. Host and port are read from the URL once, at construction.
 */
public class ProxyConnectionInfo {
	
	private String userName;
	private String password;
	private URL proxyUrl;
	private String hostName;
	private int proxyPort;
	
	/**
	 * @param userName pass null if no authentication is required for proxy
	 * @param password pass null if no authentication is required for proxy
	 * @param proxyUrl URL of the proxy to be used for connections
	 */
	public ProxyConnectionInfo(String userName, String password, URL proxyUrl) {
		this.userName = userName;
		this.password = password;
		this.proxyUrl = proxyUrl;
		// A null URL only prints a message. hostName then stays null and proxyPort 0, and
		// AuthorizationService passes both to HttpHost as they are.
		if (null == proxyUrl) {
			System.out.println("Proxy Url cannot be blank for proxy authentication.");
		} else {
			this.proxyPort = proxyUrl.getPort();
			this.hostName = proxyUrl.getHost();
		}
	}
	
	
	public String getUserName() {
		return userName;
	}


	public String getPassword() {
		return password;
	}


	public URL getProxyUrl() {
		return proxyUrl;
	}


	public int getProxyPort() {
		return proxyPort;
	}


	public String getHostName() {
		return hostName;
	}


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("ProxyConnectionInfo [userName=");
		builder.append(userName);
		builder.append(", password=");
		builder.append(password == null ? null : "****");
		builder.append(", proxyUrl=");
		builder.append(proxyUrl);
		builder.append(", hostName=");
		builder.append(hostName);
		builder.append(", proxyPort=");
		builder.append(proxyPort);
		builder.append("]");
		return builder.toString();
	}


}
