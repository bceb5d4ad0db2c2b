/* Stand-in for the host desktop plug-in's site provider interface (not the real product):
 * implementations are registered with the extension point com.galroto.desktop.siteProviders. */
package com.galroto.desktop;

import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.Properties;

import org.eclipse.swt.graphics.Image;

/**
 * Supplies root sites to the site view. Providers are sorted with the raw {@link Comparable}.
 */
@SuppressWarnings("rawtypes")
public interface IGalroToSiteProvider extends Comparable {

    /** @param id the extension id */
    void setId(String id);

    /** @return the extension id */
    String getId();

    /** @param text the display name */
    void setText(String text);

    /** @return the display name */
    String getText();

    /** @return the provider icon, or <code>null</code> */
    Image getImage();

    /**
     * @param imageKey an image key of the provider
     * @return the image, or <code>null</code>
     */
    Image getImage(String imageKey);

    /** @param preconfiguredSites sites declared with the extension, set before {@link #getSites()} */
    void setPreconfiguredSites(PreconfiguredSite[] preconfiguredSites);

    /** @return the preconfigured sites, or <code>null</code> */
    PreconfiguredSite[] getPreconfiguredSites();

    /**
     * Called on the UI thread.
     *
     * @return the root sites of this provider
     */
    IGalroToSite[] getSites();

    /**
     * Stores a new site (called on the UI thread by the New Site wizard).
     *
     * @param properties merged wizard page properties
     * @return whether the site was added
     */
    boolean addSite(Properties properties);

    /**
     * @param properties the site settings
     * @return the updated site, or <code>null</code> on failure
     */
    IGalroToSite updateSite(Properties properties);

    /** @return the provider's pages of the New Site wizard, new instances on each call */
    NewGalroToSiteWizardPage[] getNewSiteWizardPages();

    /** @return a URL locator, or <code>null</code> */
    ISiteUrlLocator getSiteUrlLocator();
}
