/* Stand-in for the host's TeamForge part (not the real product): its texts. */
package com.galroto.ee;

import org.eclipse.osgi.util.NLS;

/**
 * Texts of the plug-in (messages.properties).
 */
public class Messages extends NLS {
    private static final String BUNDLE_NAME = "com.galroto.ee.messages"; //$NON-NLS-1$

    /** Label of the "change site" button of connection error dialogs. */
    public static String SourceForgeSite_1;
    /** Label of the "proxy settings" button of connection error dialogs. */
    public static String SourceForgeSite_2;
    /** Error text for a site URL that is not an http or https URL. */
    public static String SourceForgeSiteProvider_InvalidURL_Message;
    /** Title of the site provider's error dialogs. */
    public static String SourceForgeSiteProvider_error;
    /** Default name of the site provider. */
    public static String SourceForgeSiteProvider_name;
    /** Title of the export error dialog. */
    public static String ExportQueryDefinitionAction_0;
    /** Label of a project's documents node. */
    public static String DocumentsSite_text;
    /** Title of the New Site wizard's credentials page. */
    public static String NewSourceForgeSiteWizardPage_title;
    /** Message of the New Site wizard's credentials page. */
    public static String NewSourceForgeSiteWizardPage_message;
    /** Label of the user field. */
    public static String NewSourceForgeSiteWizardPage_user;
    /** Label of the password field. */
    public static String NewSourceForgeSiteWizardPage_password;
    /** Label of the "save password" check box. */
    public static String NewSourceForgeSiteWizardPage_savePassword;

    static {
        NLS.initializeMessages(BUNDLE_NAME, Messages.class);
    }

    private Messages() {
    }
}
