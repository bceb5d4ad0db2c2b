/* Stand-in for the host desktop plug-in's root site class (not the real product): a top-level
 * node of the site view with description and URL properties. */
package com.galroto.desktop;

import java.net.MalformedURLException;
import java.net.URL;

import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

/**
 * A root site. Its description is the label.
 */
public abstract class GalroToSiteRoot extends GalroToSite {

    /** Property id of the description. */
    public static String P_ID_DESCRIPTION = "description"; //$NON-NLS-1$
    /** Property label of the description. */
    public static String P_DESCRIPTION = Messages.GalroToSiteRoot_description;
    /** Property id of the URL. */
    public static String P_ID_URL = "url"; //$NON-NLS-1$
    /** Property label of the URL. */
    public static String P_URL = Messages.GalroToSiteRoot_url;

    /**
     * Creates a root site.
     */
    protected GalroToSiteRoot() {
    }

    /**
     * @return whether the site URL is a well-formed http or https URL
     */
    public boolean validateUrl() {
        String url = getSiteUrl();
        if (url == null) {
            return false;
        }
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equals(protocol) || "https".equals(protocol); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (MalformedURLException e) {
            return false;
        }
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return new IPropertyDescriptor[] { new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION),
                new PropertyDescriptor(P_ID_URL, P_URL) };
    }

    @Override
    public Object getPropertyValue(Object id) {
        if (P_ID_DESCRIPTION.equals(id)) {
            return getText();
        }
        if (P_ID_URL.equals(id)) {
            return getSiteUrl();
        }
        return super.getPropertyValue(id);
    }

    /**
     * Removes the stored configuration of the site.
     *
     * @return whether it was removed
     */
    public boolean discard() {
        return false;
    }

    /**
     * Opens the site URL in a browser.
     */
    public void openWithWebBrowser() {
        try {
            Utils.createBrowser().openURL(new URL(getSiteUrl()));
        } catch (Exception e) {
            Activator.handleError(e);
        }
    }

    /**
     * Called before the site is expanded; the default does nothing.
     */
    public void checkCredentials() {
    }
}
