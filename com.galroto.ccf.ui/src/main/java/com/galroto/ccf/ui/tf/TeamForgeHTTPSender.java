/*
 * Axis HTTP sender on Commons HttpClient that applies the platform proxy for each request URL and
 * forces HTTP/1.1 on the client's host configuration.
 */
package com.galroto.ccf.ui.tf;

import com.galroto.desktop.Activator;
import com.galroto.desktop.IProxy;

import java.net.URL;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.CommonsHTTPSender;
import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpVersion;

public class TeamForgeHTTPSender extends CommonsHTTPSender {
	
	private static final long serialVersionUID = 1L;

	protected HostConfiguration getHostConfiguration(HttpClient client,
			MessageContext context, URL url) {
		IProxy proxy = Activator.getPlatformProxy(url.toString());
		// With no proxy for this URL the client keeps its current host settings; the client's own
		// configuration object is returned, not a new one.
		if (proxy != null) {
			proxy.setProxy(client);
		}
		client.getHostConfiguration().getParams().setParameter("http.protocol.version", HttpVersion.HTTP_1_1);
		return client.getHostConfiguration(); 
    }

}
