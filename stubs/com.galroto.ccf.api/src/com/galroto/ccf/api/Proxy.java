/* Stand-in for the connector master's client library (not the real product): proxy settings of
 * a client. */
package com.galroto.ccf.api;

/**
 * Proxy settings for the connection to a master.
 */
public class Proxy {

    private final String host;
    private final int port;
    private final boolean authRequired;
    private final String username;
    private final String password;

    /**
     * @param host the proxy host
     * @param port the proxy port
     * @param authRequired whether the proxy needs a login
     * @param username the proxy user
     * @param password the proxy password
     */
    public Proxy(String host, int port, boolean authRequired, String username, String password) {
        this.host = host;
        this.port = port;
        this.authRequired = authRequired;
        this.username = username;
        this.password = password;
    }

    /**
     * @return the proxy host
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the proxy port
     */
    public int getPort() {
        return port;
    }

    /**
     * @return whether the proxy needs a login
     */
    public boolean isAuthRequired() {
        return authRequired;
    }

    /**
     * @return the proxy user
     */
    public String getUsername() {
        return username;
    }

    /**
     * @return the proxy password
     */
    public String getPassword() {
        return password;
    }
}
