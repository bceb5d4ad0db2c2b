/*
 * Deletes selected repository mappings, or single directions of them, once the user confirms. run
 * checks permissions again and picks the dialog text from the first selected element. Under a busy
 * cursor it then deletes each element through its own site's master client. A whole mapping is
 * deleted directly, and a direction is deleted through deleteRepositoryMapping, which also records
 * the direction's parent mapping. The parents of the handled sites are refreshed afterwards.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeleteRepositoryMappingAction extends ActionDelegate {

    private IStructuredSelection fSelection;

    /**
     * Direction sites whose direction was deleted in the current run. It is recreated at the start
     * of each run.
     */
    private List<RepositoryMappingDirectionSite> repositoryMappingDirectionSiteList;

    /**
     * Distinct repository mappings whose directions were deleted in the current run, filled by
     * deleteRepositoryMapping.
     */
    private List<RepositoryMapping> repositoryMappingList;

    /**
     * Client of the element being processed. It is set before each delete so that
     * deleteRepositoryMapping, which takes no client argument, talks to that element's server.
     */
    private CcfMasterClient ccfMasterClient;

    @Override
    public void run(IAction action) {
        if (!isEnabledForSelection()) {
            return;
        }

        String title;
        String question;
        // Only the first element picks the title and question, so a mixed selection gets the text
        // for that element's type.
        if (fSelection.getFirstElement() instanceof RepositoryMappingSite) {
            title = Messages.DeleteRepositoryMappingAction_0;
            question = Messages.DeleteRepositoryMappingAction_1;
        } else {
            title = Messages.DeleteRepositoryMappingAction_2;
            question = Messages.DeleteRepositoryMappingAction_3;
        }
        if (!MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                title, question)) {
            return;
        }

        // Both lists are recreated so that nothing carries over from an earlier run.
        repositoryMappingDirectionSiteList = new ArrayList<RepositoryMappingDirectionSite>();
        repositoryMappingList = new ArrayList<RepositoryMapping>();
        final List<IGalroToSite> parents = new ArrayList<IGalroToSite>();
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            public void run() {
                for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
                    Object object = iter.next();
                    if (object instanceof RepositoryMappingDirectionSite) {
                        RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
                        ccfMasterClient = repositoryMappingDirectionSite.getCcfMasterClient();
                        try {
                            deleteRepositoryMapping(repositoryMappingDirectionSite.getRepositoryMappingDirection());
                            repositoryMappingDirectionSiteList.add(repositoryMappingDirectionSite);
                        } catch (Exception e) {
                            // On the first failure the error is shown and the loop ends. The
                            // failing element's parent is not recorded, but parents from earlier
                            // elements still are, so they are refreshed below.
                            handleError(e);
                            return;
                        }
                    } else if (object instanceof RepositoryMappingSite) {
                    	RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) object;
                        ccfMasterClient = repositoryMappingSite.getCcfMasterClient();
                        try {
                        	ccfMasterClient.deleteRepositoryMapping(repositoryMappingSite.getRepositoryMapping());
                        } catch (Exception e) {
                            handleError(e);
                            return;
                        }
                    }
                    // Any site element, of whatever type, has its parent queued once for refresh,
                    // even when it was neither kind of mapping site.
                    if (object instanceof IGalroToSite) {
                        IGalroToSite parent = ((IGalroToSite) object)
                            .getParent();
                        if (!parents.contains(parent)) {
                            parents.add(parent);
                        }
                    }
                }
            }
            
            // Logs the error and shows it in a browser error dialog titled with the repository
            // mapping delete title, whichever kind of element failed.
            private void handleError(Exception e) {
                Activator.handleError(e);
                final BrowserErrorDialog dialog = new BrowserErrorDialog(
                        Display.getDefault().getActiveShell(),
                        Messages.DeleteRepositoryMappingAction_0, e);
                dialog.open();
            }
        });

        // The refresh happens after showWhile returns, because that call runs the Runnable
        // synchronously on the UI thread.
        for (IGalroToSite parent : parents) {
            parent.refresh();
            GalroToSiteView.getView().refresh(parent);
        }
    }

    /**
     * Requires ccfMasterClient to be set for the current element. Deletes the direction, then adds
     * its parent mapping to repositoryMappingList only if it is not already there. For example,
     * both directions of one mapping leave a single entry.
     */
    private void deleteRepositoryMapping(
            RepositoryMappingDirection repositoryMappingDirection) throws Exception {
        ccfMasterClient.deleteRepositoryMappingDirection(repositoryMappingDirection);
        if (!repositoryMappingList.contains(repositoryMappingDirection
                .getRepositoryMapping())) {
            repositoryMappingList.add(repositoryMappingDirection
                    .getRepositoryMapping());
        }
    }

    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
            if (action != null) {
                action.setEnabled(isEnabledForSelection());
            }
        }
    }

    /**
     * Every CCF site must grant the reset, pause and mapping rule permissions, and a repository
     * mapping site must also grant the repository mapping permission. Any missing permission
     * disables the action, while non-CCF elements and an empty selection leave it enabled.
     */
    private boolean isEnabledForSelection() {
        if (fSelection == null) {
            return false;
        }
        for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (object instanceof AbstractCcfSite) {
                AbstractCcfSite ccfSite = (AbstractCcfSite) object;
                if (!ccfSite.hasPermission("Reset Synchronization Status")
                        || !ccfSite.hasPermission("Pause Synchronization")
                        || !ccfSite.hasPermission("Mapping Rules")) {
                    return false;
                }
                
                if(ccfSite instanceof RepositoryMappingSite && !ccfSite.hasPermission("Repository Mappings")) {
                	return false;
                }
            }
        }
        return true;
    }
}
