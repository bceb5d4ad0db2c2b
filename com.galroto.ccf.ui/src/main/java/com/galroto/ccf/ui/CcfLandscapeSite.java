/*
 * Represents one CCFMaster connection as a root node of the site tree. It holds the credentials
 * and preferences node, and caches data fetched from the server in fields. Expanding the node runs
 * getChildSites, which may refresh the core statuses and then loads the landscape or offers to
 * create one. On a connection failure it shows an error dialog that can change the site and retry
 * once. The cached landscape decides which child sites appear, and the cached core statuses decide
 * the tree icon that getImage picks. Each server request starts from getCcfMasterClient, which
 * uses the current URL, user and password.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.actions.EditLandscapeAction;
import com.galroto.ccf.ui.actions.MigrateRepositoryMappingsAction;
import com.galroto.ccf.ui.dialogs.ChangeSiteDialog;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.NewLandscapeWizard;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.GalroToSiteRoot;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IDecorator;
import com.galroto.desktop.Utils;
import com.galroto.desktop.dialogs.ExceptionDetailsErrorDialog;
import com.galroto.desktop.views.GalroToSiteView;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * Holds the connection settings to connect to a CCFMaster instance.
 */
public class CcfLandscapeSite extends GalroToSiteRoot implements ILandscapeSite, IDeferredWorkbenchAdapter {

    private String user;
    private String password;
    private boolean savePassword;
    /**
     * Preferences node this site was stored under; discard removes it, and while it is null
     * discard does nothing and returns false.
     */
    private Preferences node;
    /**
     * Cached landscape, filled by getLandscape, by getCcfCoreStatuses from the first status, by
     * createLandscape or by setLandscape; once non-null it is returned without another server
     * call.
     */
    private Landscape landscape;
    /**
     * Cached on the first getCapabilities call and cleared by createLandscape so the new
     * landscape's capabilities are fetched again.
     */
    private Capabilities capabilities;

    /**
     * Null means not fetched: getCcfCoreStatuses then asks the server, and getImage falls back to
     * the plain landscape icon.
     */
    private CcfCoreStatus[] ccfCoreStatuses;

    /**
     * Stays null after a failed lookup, so getTeamForgeUrl tries again on its next call.
     */
    private String teamForgeUrl;

    /**
     * Written on the UI thread inside the error dialog and read afterwards on the calling thread
     * to decide whether getChildSites retries.
     */
    private boolean siteChanged;

    public static final String PROPERTIES_DESCRIPTION = "description";
    public static final String PROPERTIES_URL = "url";
    public static final String PROPERTIES_USER = "user";
    public static final String PROPERTIES_PASSWORD = "password";
    public static final String PROPERTIES_SAVE_PASSWORD = "savePassword";

    public static String P_ID_USER = "user";
    public static String P_USER = Messages.CcfLandscapeSite_0;

    /**
     * Name of the child node of the plug-in's instance preferences that getParentPreferences
     * returns.
     */
    public static final String PREF_CCF_LANDSCAPE_SITES_NODE = "ccfLandscapeSites";

    protected IGalroToSite[] getChildSites() {
        return getChildSites(true);
    }

    /**
     * retry controls whether a failed connection shows the interactive error dialog; the recursive
     * call passes false, so a second failure goes straight to an ExceptionSite child instead of
     * opening the dialog again.
     */
    protected IGalroToSite[] getChildSites(boolean retry) {
        // Clearing the cache first forces getCcfCoreStatuses to contact the server; the tree item
        // is then updated on the UI thread so getImage picks the new icon. If the fetch fails, the
        // cache stays null and the landscape load below still runs.
        if (Activator.getDefault().getPreferenceStore().getBoolean("automatically_retrieve_ccf_core_status")) {
            try {
                ccfCoreStatuses = null;
                ccfCoreStatuses = getCcfCoreStatuses();
                Display.getDefault().syncExec(new Runnable(){
                    public void run() {
                        GalroToSiteView.getView().getTreeViewer().update(CcfLandscapeSite.this, null);
                    }
                });
            } catch (Exception e) {
                // do nothing
            }
        }
        try {
            // getLandscape contacts the server only when nothing is cached; a null result means
            // the server has no landscape, so the user is asked on the UI thread whether to create
            // one.
            landscape = getLandscape();
            if (landscape == null) {
                Display.getDefault().syncExec(new Runnable(){
                    public void run() {
                        createLandscape();
                    }
                });
            }
        } catch (final Exception e) { // can happen if bad credentials
            // syncExec blocks until the dialog closes, so siteChanged is final by the check below.
            // It is true if the change-site dialog was confirmed or, failing that, if the error
            // dialog returned anything other than Window.OK.
            if (retry) {
                Display.getDefault().syncExec(new Runnable(){
                    public void run() {
                        siteChanged = false;
                        ExceptionDetailsErrorDialog.CustomButton changeSiteButton = new ExceptionDetailsErrorDialog.CustomButton(
                                14, com.galroto.ee.Messages.SourceForgeSite_1, false,
                                new Runnable() {
                                    public void run() {
                                        ChangeSiteDialog dialog = new ChangeSiteDialog(Display.getDefault().getActiveShell(), CcfLandscapeSite.this);
                                        siteChanged = dialog.open() == Window.OK;
                                    }});
                        ExceptionDetailsErrorDialog.CustomButton reviewProxySettingsButton = new ExceptionDetailsErrorDialog.CustomButton(
                                15, com.galroto.ee.Messages.SourceForgeSite_2, true,
                                new Runnable() {
                                    public void run() {
                                        String proxySettingsPageId = "org.eclipse.ui.net.NetPreferences";
                                        PreferenceDialog pref = PreferencesUtil.createPreferenceDialogOn(Display.getDefault().getActiveShell(), proxySettingsPageId,
                                                null, null);
                                        if (pref != null) {
                                            pref.open();
                                        }
                                    }});
                        // looks to see if the message has Bad credentials in it.  Probably shouldn't rely on this.
                        String message = null;
                        if (e.getMessage() != null && e.getMessage().contains("Bad credentials")) {
                            message = "Error logging in.  Please verify user name and password";
                        } else {
                            message = e.getLocalizedMessage();
                        }
                        ExceptionDetailsErrorDialog errorDialog = new ExceptionDetailsErrorDialog(Display.getDefault().getActiveShell(), com.galroto.desktop.Messages.ExceptionSite_errorDetails,
                                "Unable to connect to CCFMaster", new Status(IStatus.ERROR, "com.galroto.ccf.ui", message, e),
                                IStatus.OK | IStatus.INFO | IStatus.WARNING | IStatus.ERROR, new ExceptionDetailsErrorDialog.CustomButton[]{changeSiteButton,
                                        reviewProxySettingsButton});
                        int returnCode = errorDialog.open();
                        if (!siteChanged) {
                            siteChanged = returnCode != Window.OK;
                        }
                    }});

                // Retry once with the possibly edited settings; passing false prevents a second
                // dialog.
                if (siteChanged) {
                    return getChildSites(false);
                }
            }

            // Reached when retry is false or the site was not changed; the error becomes a single
            // ExceptionSite child so the tree shows it in place of the children.
            com.galroto.desktop.Activator.handleError(e);
            // A message containing Bad credentials is replaced by an exception carrying only that
            // text.
            if (e.getMessage() != null && e.getMessage().contains("Bad credentials")) {
                return new IGalroToSite[]{new ExceptionSite(new Exception(
                        "Bad credentials"))};  
            } else {
                return new IGalroToSite[]{new ExceptionSite(e)};
            }
        }
        // Children are numbered in insertion order. For a participant whose system kind is not
        // SWP: editable mappings 0, field mapping templates 1, logs 2. For SWP: plain mappings 0,
        // logs 1.
        if (landscape != null) {
            List<GalroToSite> childSites = new ArrayList<GalroToSite>();
            int sequence = 0;
            CcfRepositoryMappingsSite repositoryMappingsSite = null;
            if (!landscape.getParticipant().getSystemKind()
                    .equals("SWP")) {
                repositoryMappingsSite = new CcfRepositoryMappingsSiteWithEditableFieldMappings(
                        this, sequence++);
                childSites.add(repositoryMappingsSite);
                childSites.add(new FieldMappingTemplatesSite(this, sequence++));
            } else {
                repositoryMappingsSite = new CcfRepositoryMappingsSite(this,
                        sequence++);
                childSites.add(repositoryMappingsSite);
            }
            boolean showHospitalCounts = Activator
                    .getDefault()
                    .getPreferenceStore()
                    .getBoolean("pref_show_hospital_count");
            // A failed hospital count is reported but does not stop the children from being
            // returned.
            if (showHospitalCounts) {
                try {
                    repositoryMappingsSite.setHospitalEntries(getCcfMasterClient()
                            .getHospitalEntryCount(landscape));
                } catch (Exception e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            }
            childSites.add(new LogsSite(this, sequence++, null));
            GalroToSite[] childArray = new GalroToSite[childSites.size()];
            childSites.toArray(childArray);
            return childArray;


        }
        // Reached only when the server has no landscape and createLandscape did not set one, for
        // example when the user declines the question.
        return super.getChildSites();
    }

    /**
     * Always true, so the node can be expanded before any server call is made.
     */
    public boolean hasChildren() {
        return true;        
    }

    public void doubleClick(StructuredViewer viewer) {
        new EditLandscapeAction(this).run(null);
    }

    /**
     * A malformed site URL or a browser failure is reported through the desktop error handler and
     * not thrown.
     */
    public void openWithWebBrowser() {
        try {
            URL url = new URL(getSiteUrl());
            Utils.createBrowser().openURL(url);
        } catch (Exception e) {
            com.galroto.desktop.Activator.handleError(e);
        }
    }

    public void fetchDeferredChildren(Object object,
            IElementCollector collector, IProgressMonitor monitor) {
        // All children are added in one call; the object argument is not used.
        collector.add(getChildren(), monitor);
    }

    public boolean isContainer() {
        return true;
    }

    /**
     * Returns true only after the stored node is removed; returns false with no node, or after
     * reporting a BackingStoreException.
     */
    public boolean discard() {
        if (node != null) {
            try {
                node.removeNode();
                return true;
            } catch (BackingStoreException e) {
                com.galroto.desktop.Activator.handleError(e);
            }
        }
        return false;
    }

    public void refresh() {
        // Rebuilds customDescriptors, which getPropertyDescriptors reads, before the superclass
        // refresh.
        setDescriptors();
        super.refresh();
    }

    public ISchedulingRule getRule(Object object) {
        // Rules built from equal site text conflict, so deferred jobs for sites with the same text
        // run one at a time, while sites with different text do not block each other.
        return new CcfSchedulingRule(getText());
    }

    public String getType() {
        return Messages.CcfLandscapeSite_1;
    }

    public void checkCredentials() {
    }

    /**
     * Uses only the cached core statuses, with no server call. Both directions STARTED give the
     * both-started icon, and one direction alone gives that direction's icon. No started
     * direction, or no cached statuses, gives the plain icon. For example, FORWARD STARTED with
     * REVERSE in any other state selects landscape_forward_started.gif.
     */
    public Image getImage() {
        boolean forwardStarted = false;
        boolean reverseStarted = false;
        if (ccfCoreStatuses != null) {
            for (CcfCoreStatus ccfCoreStatus : ccfCoreStatuses) {
                if (ccfCoreStatus.getDirection().getDirections().equals(Directions.FORWARD)) {
                    if (ccfCoreStatus.getCurrentStatus().equals(CoreState.STARTED)) {
                        forwardStarted = true;
                    }
                } else if (ccfCoreStatus.getDirection().getDirections().equals(Directions.REVERSE)) {
                    if (ccfCoreStatus.getCurrentStatus().equals(CoreState.STARTED)) {
                        reverseStarted = true;
                    }
                }
            }
        }
        Image image; 
        if (forwardStarted && reverseStarted) { 
            image = Activator.getDefault().getImageRegistry().get("landscape_both_started.gif"); 
        } else if (forwardStarted && !reverseStarted) {
            image = Activator.getDefault().getImageRegistry().get("landscape_forward_started.gif"); 
        } else if (!forwardStarted && reverseStarted) {
            image = Activator.getDefault().getImageRegistry().get("landscape_reverse_started.gif"); 
        } else {
            image = Activator.getDefault().getImageRegistry().get("landscape.gif"); 
        } 
        return image;
    }

    public IDecorator getDecorator(){
        return Activator.getDefault().getCcfDecorator();
    }

    /**
     * With contactServer false this returns only the cache, which may be null; with true it goes
     * through getLandscape and may fetch.
     */
    public Landscape getLandscape(boolean contactServer) throws Exception {
        if (contactServer) {
            return getLandscape();
        } else {
            return landscape;
        }
    }

    /**
     * A null server answer is not cached, so the next call asks the server again.
     */
    public Landscape getLandscape() throws Exception {
        if (landscape == null) {
            landscape = getCcfMasterClient(null).getLandscape(true);
        }
        return landscape;
    }

    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }

    public void setCcfCoreStatuses(CcfCoreStatus[] ccfCoreStatuses) {
        this.ccfCoreStatuses = ccfCoreStatuses;
    }
    
    public CcfCoreStatus[] getCcfCoreStatuses() throws Exception {
        return getCcfCoreStatuses(true);
    }
    
    /**
     * No request is made when contactServer is false or an array is already cached. A non-null
     * result is cached, even an empty one. A non-empty result also fills the landscape cache from
     * the first status's direction when no landscape is cached yet.
     */
    public CcfCoreStatus[] getCcfCoreStatuses(boolean contactServer) throws Exception {
        if (ccfCoreStatuses == null && contactServer) {
            ccfCoreStatuses = getCcfMasterClient(null).getCcfCoreStatuses();
            if (ccfCoreStatuses != null && ccfCoreStatuses.length > 0 && landscape == null) {
                landscape = ccfCoreStatuses[0].getDirection().getLandscape();
            }
        }
        return ccfCoreStatuses;
    }
    
    /**
     * Fetched once and reused until createLandscape clears the cache.
     */
    public Capabilities getCapabilities() throws Exception {
        if (capabilities == null) {
            capabilities = getCcfMasterClient(null).getCapabilities();
        }
        return capabilities;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isSavePassword() {
        return savePassword;
    }

    public void setSavePassword(boolean savePassword) {
        this.savePassword = savePassword;
    }

    public void setNode(Preferences node) {
        this.node = node;
    }

    /**
     * Looked up through the TeamForge SOAP client built on this site's CcfMasterClient; any
     * exception is swallowed and null is returned.
     */
    public String getTeamForgeUrl() {
        if (teamForgeUrl == null) {
            try {
                teamForgeUrl = TeamForgeCcfParticipant
                        .getTFSoapClient(getCcfMasterClient(null), null).getConnection()
                        .getServerUrl();
            }
            catch (Exception e) {
                // do nothing
            }
        }
        return teamForgeUrl;
    }

    public static Preferences getParentPreferences() {
        return Activator.getDefault().getInstancePreferences().node(
                PREF_CCF_LANDSCAPE_SITES_NODE);
    }

    public Properties getProperties() {
        Properties properties = new Properties();
        // Each slash in the site text is stored as %slash%, so a/b is written as a%slash%b;
        // savePassword is stored as true or false.
        properties.setProperty(PROPERTIES_DESCRIPTION, getText().replaceAll("/", "%slash%"));
        properties.setProperty(PROPERTIES_URL, getSiteUrl());
        properties.setProperty(PROPERTIES_USER, getUser());
        properties.setProperty(PROPERTIES_PASSWORD, getPassword());
        properties.setProperty(PROPERTIES_SAVE_PASSWORD, Boolean.toString(isSavePassword()));
        return properties;
    }

    /**
     * Set by setDescriptors, which refresh calls; it lists only description and URL, so user and
     * password are not exposed as properties.
     */
    public List<PropertyDescriptor> customDescriptors;
    public void setDescriptors() {
        customDescriptors = new ArrayList<PropertyDescriptor>();
        customDescriptors.add(new PropertyDescriptor(P_ID_DESCRIPTION, P_DESCRIPTION));
        customDescriptors.add(new PropertyDescriptor(P_ID_URL, P_URL));
    }

    public IPropertyDescriptor[] getPropertyDescriptors() {
        return customDescriptors
        .toArray(new IPropertyDescriptor[customDescriptors.size()]);
    }

    public Object getPropertyValue(Object propKey) {
        return super.getPropertyValue(propKey);
    }

    public CcfMasterClient getCcfMasterClient() {
        return getCcfMasterClient(null);
    }

    /**
     * The client is requested with the settings current at call time, so edited URL or credentials
     * apply to the next request; client errors are routed to this plug-in's activator.
     */
    public CcfMasterClient getCcfMasterClient(String linkId) { 
        CcfMasterClient ccfMasterClient = CcfMasterClient.getClient(Activator
                .getPlatformProxy(getSiteUrl()), getSiteUrl(), linkId, getUser(),
                getPassword());
        ccfMasterClient.setErrorHandler(Activator.getDefault());
        return ccfMasterClient;
    }

    public boolean isSuperUser() {
        return true;
    }

    public boolean hasPermission(String permission) {
        return true;
    }

    /**
     * Runs on the UI thread, called through syncExec from getChildSites. After the user confirms
     * and the wizard finishes with OK, the new landscape is cached and capabilities are cleared so
     * they match it. The landscape editor is then opened.
     */
    public void createLandscape() {
        if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.CcfLandscapeSite_2,
                Messages.CcfLandscapeSite_3)) {
            NewLandscapeWizard wizard = new NewLandscapeWizard(this);
            WizardDialog dialog = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard);
            if (dialog.open() == Window.OK) {
                landscape = wizard.getNewLandscape();
                capabilities = null;
                new EditLandscapeAction(this).run(null);
            }
        }
    }
    
    public String getHost() {
        return getSiteUrl();
    }
    
    /**
     * Accepts every drop; drop itself decides whether anything happens.
     */
    public boolean canDrop(DropTargetEvent event) {
        return true;
    }

    /**
     * Handles only drags carrying sites, and takes the dragged item from the view's current
     * selection rather than from event.data. A single selected ExternalAppSite is migrated at
     * once. For a RepositoryMappingSite, the action is first given the selection and runs only if
     * it is enabled for it.
     */
    public void drop(DropTargetEvent event) {
        if (event.data instanceof IGalroToSite[]) {
            IStructuredSelection selection = GalroToSiteView.getView().getSelection();
            Object selected = selection.getFirstElement();
            if (selected instanceof ExternalAppSite && selection.size() == 1) {
                ExternalAppSite droppedSite = (ExternalAppSite) selected;
                MigrateRepositoryMappingsAction migrateAction = new MigrateRepositoryMappingsAction();
                migrateAction.setDroppedSite(droppedSite);
                migrateAction.setDroppedOn(this);
                migrateAction.run(null);
            } else if (selected instanceof RepositoryMappingSite) {
                // repository mappings are migrated through their parent external app site
                ExternalAppSite droppedSite =  (ExternalAppSite) ((RepositoryMappingSite)selected).getParent();
                MigrateRepositoryMappingsAction migrateAction = new MigrateRepositoryMappingsAction();
                migrateAction.setDroppedSite(droppedSite);
                migrateAction.setDroppedOn(this);
                migrateAction.selectionChanged(null, selection);
                if (migrateAction.isEnabledForSelection()) {
                    migrateAction.run(null);
                }
            }
        }
    }


}
