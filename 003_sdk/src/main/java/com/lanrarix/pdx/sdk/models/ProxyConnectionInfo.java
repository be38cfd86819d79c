/*
 * Holds proxy credentials and the proxy URL, and derives the host name and port from that URL
 * once, in the constructor; nothing else sets them.
 */
package com.lanrarix.pdx.sdk.models;

import java.net.URL;

public class ProxyConnectionInfo {
    private final String userName;
    private final String password;
    private final URL proxyUrl;
    private String hostName;
    private int proxyPort;

    public ProxyConnectionInfo(String userName, String password, URL proxyUrl) {
        this.userName = userName;
        this.password = password;
        this.proxyUrl = proxyUrl;
        // A null URL only prints a message, so the host name stays null and the port stays 0.
        if(null==proxyUrl){
            System.out.println("Proxy Url cannot be blank for proxy authentication.");
        }else{
            // URL.getPort returns -1 when the URL names no explicit port, not the scheme's default
            // port.
            proxyPort = proxyUrl.getPort();
            hostName = proxyUrl.getHost();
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

    public String getHostName(){
        return hostName;
    }

    @Override
    public String toString() {
        // The password is shown as asterisks, or as null when absent.
        return "ProxyConnectionInfo [userName=" + userName + ", password=" + (password == null ? null : "****") + ", proxyUrl=" + proxyUrl + ", hostName=" + hostName + ", proxyPort=" + proxyPort + "]";
    }
}
