/*
 * Removes every identity mapping belonging to the selected repository mappings, once the user
 * confirms. run first collects the selected repository mapping sites and builds a question from
 * them. The question names the single site or gives their count. For each site, it then fetches
 * the mappings from that site's master client and deletes them one by one under a busy cursor.
 * selectionChanged keeps the action enabled only when every selected repository mapping site
 * grants the identity mapping permission.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.desktop.Activator;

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

public class DeleteIdentityMappingsAction extends ActionDelegate {
    private IStructuredSelection fSelection;

    @Override
    public void run(IAction action) {

        // Only repository mapping sites are kept, so the count in the question ignores other
        // selected elements. For example, two mapping sites plus one other node give a count of 2.
        final List<RepositoryMappingSite> repositoryMappingSites = new ArrayList<RepositoryMappingSite>();
        for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (object instanceof RepositoryMappingSite) {
                repositoryMappingSites.add((RepositoryMappingSite) object);
            }
        }

        String message;
        String warningMessage = Messages.DeleteIdentityMappingsAction_0;
        if (repositoryMappingSites.size() == 1) {
            message = Messages.DeleteIdentityMappingsAction_1
                + repositoryMappingSites.get(0).getText()
                + Messages.DeleteIdentityMappingsAction_2 + warningMessage;
        } else {
            message = Messages.DeleteIdentityMappingsAction_3
                + repositoryMappingSites.size()
                + Messages.DeleteIdentityMappingsAction_4 + warningMessage;
        }
        // Uses a yes/no question, and any answer but yes cancels with nothing deleted.
        if (!MessageDialog.openQuestion(Display.getDefault().getActiveShell(),
                Messages.DeleteIdentityMappingsAction_5, message)) {
            return;
        }

        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {
                for (Iterator<RepositoryMappingSite> iter = repositoryMappingSites.iterator(); iter.hasNext();) {
                    RepositoryMappingSite repositoryMappingSite = iter.next();
                    // Each site uses its own master client, so a mixed selection can span several
                    // clients.
                    try {
                        CcfMasterClient ccfMasterClient = repositoryMappingSite.getCcfMasterClient();
                        IdentityMapping[] identityMappings = ccfMasterClient.getIdentityMappings(repositoryMappingSite.getRepositoryMapping());
                        for (IdentityMapping identityMapping : identityMappings) {
                            ccfMasterClient.deleteIdentityMapping(identityMapping);
                        }
                    } catch (Exception e) {
                        Activator.handleError(e);
                        break;
                    }
                }
            }
        });
    }

    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
        }
        // Enablement is recomputed even when the new selection is not structured, and then it uses
        // the last structured selection still held in fSelection.
        if (action != null) {
            if (action != null) {
                action.setEnabled(isEnabledForSelection());
            }
        }
    }

    /**
     * Returns false with no selection or when any repository mapping site lacks the identity
     * mapping permission, and true otherwise, including for an empty selection.
     */
    private boolean isEnabledForSelection() {
        if (fSelection == null) {
            return false;
        }
        for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
            Object object = iter.next();
            if (object instanceof RepositoryMappingSite) {
                RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) object;
                if (!repositoryMappingSite.hasPermission("Identity Mappings")) {
                    return false;
                }
            }
        }
        return true;
    }
}
