/* Stand-in for the connector master's client library (not the real product): proxy settings of
 * a client. */
package com.galroto.ccf.api;

/**
 * Proxy settings for the connection to a master. The stand-in contacts no server, so it keeps
 * none of them.
 */
public class Proxy {

    /**
     * @param host the proxy host
     * @param port the proxy port
     * @param authRequired whether the proxy needs a login
     * @param username the proxy user
     * @param password the proxy password
     */
    public Proxy(String host, int port, boolean authRequired, String username, String password) {
    }
}
