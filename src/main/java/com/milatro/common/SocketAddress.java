/*
 * Holds a server endpoint in three public fields, set once by the constructor and read through
 * getters; the port and host are stored as given, without checks.
 */
package com.milatro.common;

/**
 * A server address: the host or IP to connect to, its port, and the host name that the server's
 * certificate must carry.
 */
public class SocketAddress {
    public String ip;
    public int port;
    public String sslAcceptedIP;

    public SocketAddress(String ip, int port, String sslAcceptedIP) {
        this.ip = ip;
        this.port = port;
        this.sslAcceptedIP = sslAcceptedIP;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    public String getSslAcceptedIP() {
        return sslAcceptedIP;
    }
}
