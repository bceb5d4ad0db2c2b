/*
 * Represents one CCF connector linked into a TeamForge project as a tree node, and acts as the
 * ILandscapeSite for that connector. It lazily builds a single CcfMasterClient from the
 * component's base URL, the link's project integrated-app id and the parent TeamForge site's
 * credentials, then caches the landscape, capabilities and core statuses it fetches through that
 * client. getChildSites can refresh the core statuses, then builds the repository-mapping,
 * template and log children according to permissions and the super-user flag. getImage, like the
 * decorator, reads only the cached statuses. The creator sets permissions and the super-user flag
 * before children are built, because every permission check reads those two fields.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.actions.EditLandscapeAction;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.NewLandscapeWizard;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IDecorator;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class CcfConnectorSite extends AbstractSourceForgeSite implements ILandscapeSite {

    /**
     * Supplies the display name and the base URL used both as host and as client address; the link
     * row below supplies the project integrated-app id used for the client and the external app.
     */
    private PluggableComponentRow pluggableComponentRow;
    private LinkPluggableComponentRow linkPluggableComponentRow;

    /**
     * Permission names granted in this project; while null, no permission is granted unless the
     * user is a super user.
     */
    private List<String> permissions;

    /**
     * Created on the first getCcfMasterClient call and reused after that.
     */
    private CcfMasterClient ccfMasterClient;

    /**
     * Cached landscape, filled by getLandscape, by the first fetched core status when still unset,
     * or by setLandscape and createLandscape.
     */
    private Landscape landscape;

    private Capabilities capabilities;
    /**
     * Last fetched statuses, null until fetched; getImage and getCcfCoreStatuses(false) only read
     * this field.
     */
    private CcfCoreStatus [] ccfCoreStatuses;

    private boolean superUser;

    private ExternalApp externalApp;

    public CcfConnectorSite(PluggableComponentRow pluggableComponentRow, LinkPluggableComponentRow linkPluggableComponentRow, IGalroToSite parent) {
        super();
        super.setParent(parent);
        this.pluggableComponentRow = pluggableComponentRow;
        this.linkPluggableComponentRow = linkPluggableComponentRow;
    }

    public String getText() {
        return pluggableComponentRow.getName();
    }

    @Override
    public boolean hasChildren() {
        // Always true, so the tree shows an expansion handle before any server call is made.
        return true;
    }

    @Override
    public Image getImage() {
        // Only cached statuses are scanned; an entry counts only when its direction is FORWARD or
        // REVERSE and its state is STARTED. Example: forward STARTED and reverse STOPPED gives
        // landscape_forward_started.gif, and null statuses give landscape.gif.
        boolean forwardStarted = false;
        boolean reverseStarted = false;
        if (ccfCoreStatuses != null) {
            for (CcfCoreStatus ccfCoreStatus : ccfCoreStatuses) {
                if (ccfCoreStatus.getDirection().getDirections().equals(
                        Directions.FORWARD)) {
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

    public IDecorator getDecorator() {
        return Activator.getDefault().getCcfDecorator();
    }

    public PluggableComponentRow getPluggableComponentRow() {
        return pluggableComponentRow;
    }

    public LinkPluggableComponentRow getLinkPluggableComponentRow() {
        return linkPluggableComponentRow;
    }

    public List<String> getPermissions() {
        return permissions;
    }

    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }

    public boolean hasPermission(String permission) {
        // The super-user flag overrides the list. Example: with permissions ["Hospital"],
        // "Hospital" is granted and "Logs" is not, and a null list denies everything to a
        // non-super user.
        if (superUser || (permissions != null && permissions.contains(permission))) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isSuperUser() {
        return superUser;
    }

    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }

    public CcfMasterClient getCcfMasterClient() {
        // Only the first call builds a client: the base URL serves as the proxy lookup key and as
        // the server address, and the link id plus the TeamForge site's user and password identify
        // the connection. The plugin activator is set as the client's error handler.
        if (ccfMasterClient == null) {
            CcfMasterClient.clearClients();
            String url = pluggableComponentRow.getBaseurl();
            ccfMasterClient = CcfMasterClient.getClient(Activator.getPlatformProxy(url), url, linkPluggableComponentRow.getProjIntegratedAppId(), getSourceForgeSite().getUser(), getSourceForgeSite().getPassword());
            ccfMasterClient.setErrorHandler(Activator.getDefault());
        }
        return ccfMasterClient;
    }

    /**
     * With contactServer false, only the cached value is returned, possibly null, and no network
     * call is made; true falls through to the loading getLandscape below.
     */
    public Landscape getLandscape(boolean contactServer) throws Exception {
        if (contactServer) {
            return getLandscape();
        } else {
            return landscape;
        }
    }

    public Landscape getLandscape() throws Exception {
        // Loaded once; later calls reuse the cached value until setLandscape or createLandscape
        // replaces it.
        if (landscape == null) {
            landscape = getCcfMasterClient().getLandscape(true);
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

    public CcfCoreStatus[] getCcfCoreStatuses(boolean contactServer) throws Exception {
        // Fetches only when nothing is cached. A non-empty result also seeds the landscape from
        // the first status's direction when no landscape is loaded yet, which saves a separate
        // landscape request.
        if (ccfCoreStatuses == null && contactServer) {
            ccfCoreStatuses = getCcfMasterClient().getCcfCoreStatuses();
            if (ccfCoreStatuses != null && ccfCoreStatuses.length > 0 && landscape == null) {
                landscape = ccfCoreStatuses[0].getDirection().getLandscape();
            }
        }
        return ccfCoreStatuses;
    }

    public Capabilities getCapabilities() throws Exception {
        // Cached per site; createLandscape resets this to null, so the next call fetches the
        // capabilities again for the new landscape.
        if (capabilities == null) {
            capabilities =  getCcfMasterClient().getCapabilities();
        }
        return capabilities;
    }

    public void doubleClick(StructuredViewer viewer) {
        // Only super users get the edit action on double-click; for others the double-click does
        // nothing.
        if (!superUser) {
            return;
        }
        new EditLandscapeAction(this).run(null);
    }

    public void createLandscape() {
        // A non-super user only sees an error dialog. Otherwise the user must confirm, then the
        // wizard runs, and on OK its landscape replaces the cache before the edit action opens it.
        if (!superUser) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.CcfConnectorSite_0, Messages.CcfConnectorSite_1);
        } else if (MessageDialog.openQuestion(Display.getDefault().getActiveShell(), Messages.CcfConnectorSite_9, Messages.CcfConnectorSite_10)) {
            NewLandscapeWizard wizard = new NewLandscapeWizard(this);
            WizardDialog dialog = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard);
            if (dialog.open() == Window.OK) {
                landscape = wizard.getNewLandscape();
                capabilities = null;
                new EditLandscapeAction(this).run(null);
            }
        }
    }

    protected IGalroToSite [] getChildSites() {
        // When this preference is on, the cache is cleared so getCcfCoreStatuses() fetches again;
        // the viewer refresh then runs through syncExec because SWT widgets may only be touched on
        // the display thread.
        boolean autoRetrieveCcfStatus = Activator.getDefault().getPreferenceStore().getBoolean("automatically_retrieve_ccf_core_status");
        if (autoRetrieveCcfStatus) {
            try {
                ccfCoreStatuses = null;
                ccfCoreStatuses = getCcfCoreStatuses();
                Display.getDefault().syncExec(new Runnable(){
                    public void run() {
                        GalroToSiteView.getView().getTreeViewer().update(CcfConnectorSite.this, null);
                    }
                });
            } catch (Exception e) {
                // A failed status fetch is reported but does not stop the children from being
                // built.
                com.galroto.desktop.Activator.handleError(e);
            }
        }
        boolean error = false;
        // Each child receives the next value in the order it is added, so the first child created
        // gets 0, the next 1, and so on.
        int sequence = 0;
        List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
        if (this.hasPermission("Repository Mappings")) { //$NON-NLS-1$
            try {
                CcfRepositoryMappingsSite repositoryMappingsSite;
                // Calls getLandscape, which may contact the server; system kind "SWP" selects the
                // SWP mappings site, any other kind the variant with editable field mappings.
                if (getLandscape().getParticipant().getSystemKind().equals("SWP")) {
                    repositoryMappingsSite = new SwpRepositoryMappingsSite(this, sequence++);
                } else {
                    repositoryMappingsSite = new CcfRepositoryMappingsSiteWithEditableFieldMappings(this, sequence++);
                }
                boolean showHospitalCounts = Activator.getDefault().getPreferenceStore().getBoolean("pref_show_hospital_count");
                // The hospital count is fetched only when the preference is on and the user holds
                // the "Hospital" permission.
                if (showHospitalCounts && hasPermission("Hospital")) {
                    repositoryMappingsSite.setHospitalEntries(ccfMasterClient.getHospitalEntryCount(getExternalApp()));
                }
                childSiteList.add(repositoryMappingsSite);
            } catch (Exception e) {
                // The flag records that the landscape could not be loaded, and an ExceptionSite
                // child shows the exception in place of the mappings node.
                error = true;
                com.galroto.desktop.Activator.handleError(e);
                childSiteList.add(new ExceptionSite(e));
            }
        }
        if (!error) { // if the landscape cannot be retrieved, do not create any other tabs
            try {
                // Without the "Repository Mappings" permission the landscape is loaded here.
                if (hasPermission("Mapping Rule Templates") && !getLandscape().getParticipant().getSystemKind().equals("SWP")) { //$NON-NLS-1$ //$NON-NLS-2$
                    childSiteList.add(new FieldMappingTemplatesSite(this, sequence++));
                }
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                childSiteList.add(new ExceptionSite(e));
            }

            // The logs node is added only for super users, after the other children, so it gets
            // the highest sequence.
            if (superUser) {
                childSiteList.add(new LogsSite(this, sequence++, null));
            }
        }

        // May be empty: a non-super user without the "Repository Mappings" and "Mapping Rule
        // Templates" permissions gets no children.
        IGalroToSite [] childSiteArray = new IGalroToSite [childSiteList.size()];
        childSiteList.toArray(childSiteArray);
        return childSiteArray;
    }

    @Override
    public String getHost() {
        return pluggableComponentRow.getBaseurl();
    }

    @Override
    public String getTeamForgeUrl() {
        // Walks up the parents to the first SourceForgeSite and returns its URL, or null when no
        // ancestor is one.
        IGalroToSite parent = getParent();
        while (parent != null) {
            if (parent instanceof SourceForgeSite) {
                return parent.getSiteUrl();
            }
            parent = parent.getParent();
        }
        return null;
    }

    public ExternalApp getExternalApp() {
        // Created once, with the project integrated-app id as its link id, and reused for hospital
        // count queries.
        if (externalApp == null) {
            externalApp = new ExternalApp();
            externalApp.setLinkId(linkPluggableComponentRow.getProjIntegratedAppId());
        }
        return externalApp;
    }
}
