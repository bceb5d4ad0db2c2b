/* Stand-in for the host desktop plug-in's second site provider interface (not the real product). */
package com.galroto.desktop;

import java.util.Properties;

/**
 * A site provider whose add returns the new site.
 */
public interface IGalroToSiteProvider2 extends IGalroToSiteProvider {

    /**
     * @param properties merged wizard page properties
     * @return the new site, or <code>null</code> when it was not added
     */
    IGalroToSite addSite2(Properties properties);
}
