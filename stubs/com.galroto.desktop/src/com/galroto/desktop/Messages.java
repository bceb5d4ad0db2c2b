/* Stand-in for the host desktop plug-in's message bundle (not the real product); texts are in
 * messages.properties next to this class. */
package com.galroto.desktop;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the host plug-in.
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.galroto.desktop.messages"; //$NON-NLS-1$

    /** Title of the error details dialog. */
    public static String ExceptionSite_errorDetails;
    /** Property label of a site description. */
    public static String GalroToSiteRoot_description;
    /** Property label of a site URL. */
    public static String GalroToSiteRoot_url;
    /** Text of the New Site action. */
    public static String GalroToSiteView_newSite;
    /** Text of the Refresh action. */
    public static String GalroToSiteView_refresh;
    /** Text of the Open in Web Browser action. */
    public static String GalroToSiteView_openInBrowser;
    /** Text of the Remove Site action. */
    public static String GalroToSiteView_removeSite;
    /** Question of the Remove Site action; {0} is the site. */
    public static String GalroToSiteView_removeSiteQuestion;
    /** Title of the New Site wizard. */
    public static String NewGalroToSiteWizard_title;
    /** Title of the New Site wizard's main page. */
    public static String NewGalroToSiteWizardMainPage_title;
    /** Message of the New Site wizard's main page. */
    public static String NewGalroToSiteWizardMainPage_message;
    /** Label of the site type. */
    public static String NewGalroToSiteWizardMainPage_type;
    /** Label of the URL. */
    public static String NewGalroToSiteWizardMainPage_url;
    /** Label of the description. */
    public static String NewGalroToSiteWizardMainPage_description;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
