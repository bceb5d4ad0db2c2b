/* Stand-in for the host desktop plug-in's New Site wizard page base (not the real product):
 * site providers contribute such pages to the New Site wizard. */
package com.galroto.desktop.wizards;

import java.util.Properties;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.WizardPage;

/**
 * A page of the New Site wizard; on Finish the wizard merges every page's properties.
 */
public abstract class NewGalroToSiteWizardPage extends WizardPage {

    /**
     * @param pageName the page name
     */
    protected NewGalroToSiteWizardPage(String pageName) {
        super(pageName);
    }

    /**
     * @param pageName the page name
     * @param title the title
     * @param titleImage the title image, or <code>null</code>
     */
    protected NewGalroToSiteWizardPage(String pageName, String title, ImageDescriptor titleImage) {
        super(pageName, title, titleImage);
    }

    /**
     * @return the site settings entered on this page
     */
    public abstract Properties getProperties();
}
