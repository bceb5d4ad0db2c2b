/* Stand-in for the host desktop plug-in's preconfigured site (not the real product): a site
 * declared with a site provider extension. */
package com.galroto.desktop;

import org.eclipse.swt.graphics.Image;

/**
 * A site declared in plugin.xml under a site provider.
 */
public class PreconfiguredSite {

    private final String url;
    private final String name;
    private final String user;
    private final String password;
    private final String properties;
    private final Image image;

    /**
     * @param url site URL
     * @param name site name (description)
     * @param user user name or <code>null</code>
     * @param password password or <code>null</code>
     * @param properties extra properties "k1=v1,k2=v2" or <code>null</code>
     * @param image icon or <code>null</code>
     */
    public PreconfiguredSite(String url, String name, String user, String password, String properties, Image image) {
        this.url = url;
        this.name = name;
        this.user = user;
        this.password = password;
        this.properties = properties;
        this.image = image;
    }

    /** @return the site URL */
    public String getUrl() {
        return url;
    }

    /** @return the site name */
    public String getName() {
        return name;
    }

    /** @return the user, or <code>null</code> */
    public String getUser() {
        return user;
    }

    /** @return the password, or <code>null</code> */
    public String getPassword() {
        return password;
    }

    /** @return extra properties "k1=v1,k2=v2", or <code>null</code> */
    public String getProperties() {
        return properties;
    }

    /** @return the icon, or <code>null</code> */
    public Image getImage() {
        return image;
    }
}
