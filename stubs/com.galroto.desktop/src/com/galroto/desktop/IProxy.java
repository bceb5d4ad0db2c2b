/* Stand-in for the host desktop plug-in's proxy settings (not the real product). */
package com.galroto.desktop;

import org.apache.commons.httpclient.HttpClient;

/**
 * Proxy settings for one URL, from the workbench's network preferences.
 */
public interface IProxy {

    /** @return the proxy host */
    String getHost();

    /** @return the proxy port */
    int getPort();

    /** @return whether the proxy needs credentials */
    boolean isAuthRequired();

    /** @return the proxy user, or <code>null</code> */
    String getUsername();

    /** @return the proxy password, or <code>null</code> */
    String getPassword();

    /**
     * Configures a commons-httpclient client to use this proxy.
     *
     * @param client the client
     */
    void setProxy(HttpClient client);
}
