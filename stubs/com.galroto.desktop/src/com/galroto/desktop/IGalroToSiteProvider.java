/* Stand-in for the host desktop plug-in's site provider interface (not the real product):
 * implementations are registered with the extension point com.galroto.desktop.siteProviders. */
package com.galroto.desktop;

import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.Properties;

/**
 * Supplies root sites to the site view. Providers are sorted with the raw {@link Comparable}.
 */
@SuppressWarnings("rawtypes")
public interface IGalroToSiteProvider extends Comparable {

    /** @param id the extension id */
    void setId(String id);

    /** @param text the display name */
    void setText(String text);

    /** @return the display name */
    String getText();

    /** @param preconfiguredSites sites declared with the extension, set before {@link #getSites()} */
    void setPreconfiguredSites(PreconfiguredSite[] preconfiguredSites);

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

    /** @return the provider's pages of the New Site wizard, new instances on each call */
    NewGalroToSiteWizardPage[] getNewSiteWizardPages();
}
