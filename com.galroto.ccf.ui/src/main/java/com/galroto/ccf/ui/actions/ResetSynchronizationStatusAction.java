/*
 * Resets where synchronization resumes for the selected repository mapping directions by
 * overwriting each direction's last source artifact date and version with values the user picks in
 * ResetProjectMappingDialog. run first scans the selection to decide what the dialog offers:
 * whether any direction still needs pausing, and whether the date and version fields apply to
 * every involved participant. If the user confirms, it reloads, pauses, updates and resumes each
 * direction through its master client inside a busy indicator, then refreshes the tree nodes.
 * isEnabledForSelection gates the action on three permissions of every selected direction.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.dialogs.ResetProjectMappingDialog;
import com.galroto.desktop.views.GalroToSiteView;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ResetSynchronizationStatusAction extends ActionDelegate {
    /**
     * Last structured selection from selectionChanged; run iterates it without a null check.
     */
    private IStructuredSelection fSelection;

    public void run(IAction action) {

        // During the scan needsPause can only turn true and the two show flags can only turn
        // false, so each holds an any-of result over the selected directions.
        boolean needsPause = false;
        boolean showDate = true;
        boolean showVersion = true;
        final List<RepositoryMappingDirectionSite> repositoryMappingDirectionSites = new ArrayList<RepositoryMappingDirectionSite>();
        Iterator iter = fSelection.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof RepositoryMappingDirectionSite) {
                RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite)object;
                repositoryMappingDirectionSites.add(repositoryMappingDirectionSite);
                if (!repositoryMappingDirectionSite.getRepositoryMappingDirection().getStatus().equals(RepositoryMappingDirectionStatus.PAUSED)) {
                    needsPause = true;
                }
                // If the participant lookup throws, the error is ignored and the flags keep their
                // current values, so that direction does not narrow the dialog's fields.
                try {
                    ICcfParticipant ccfParticipant;
                    // Reverse directions use the participant for the system kind of the external
                    // app's landscape; all other directions use the participant registered for
                    // "TF". The same rule later picks the participant that derives the version.
                    if (repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection().equals(Directions.REVERSE)) {
                        ccfParticipant = Activator.getCcfParticipantForType(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemKind());
                    } else {
                        ccfParticipant = Activator.getCcfParticipantForType("TF"); 
                    }
                    if (!ccfParticipant.showResetDate()) {
                        showDate = false;
                    }
                    if (!ccfParticipant.showResetVersion()) {
                        showVersion = false;
                    }
                } catch (Exception e) {
                    // silently ignore errors in this situation
                }
            } 
            // Once the flags reach these values, no later direction can change them. For example,
            // if the first of three directions is active and its participant hides both date and
            // version, the inner loop just collects the other two and the scan ends.
            if (needsPause && !showDate && !showVersion) {
                // no need to keep looking since none of the possible outcomes will be changed by further search;
                // the remaining selected directions are only collected, so they are reset too
                while (iter.hasNext()) {
                    Object next = iter.next();
                    if (next instanceof RepositoryMappingDirectionSite) {
                        repositoryMappingDirectionSites.add((RepositoryMappingDirectionSite) next);
                    }
                }
                break;
            }
        }
        // The dialog is built from the scan result; cancelling returns before any server call or
        // refresh.
        final ResetProjectMappingDialog dialog = new ResetProjectMappingDialog(Display.getDefault().getActiveShell(), needsPause, showDate, showVersion);

        if (dialog.open() == Dialog.CANCEL) {
            return;
        }

        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {

                Iterator<RepositoryMappingDirectionSite> iter = repositoryMappingDirectionSites.iterator();
                while (iter.hasNext()) {
                    RepositoryMappingDirectionSite repositoryMappingDirectionSite = iter.next();
                    try {
                         // first, get a fresh copy
                        repositoryMappingDirectionSite.setRepositoryMappingDirection(repositoryMappingDirectionSite
                                .getCcfMasterClient().getRepositoryMappingDirection(
                                        repositoryMappingDirectionSite
                                                .getRepositoryMappingDirection()
                                                .getId()));

                        // first, pause the synchronization
                        boolean pausedAlready = repositoryMappingDirectionSite.getRepositoryMappingDirection().getStatus().equals(RepositoryMappingDirectionStatus.PAUSED);
                        // pausedAlready comes from the fresh copy, not from the scan, so each
                        // direction is handled by its current state. Only directions this loop
                        // paused are resumed at the end; one that was already paused stays paused
                        // after the reset.
                        if (!pausedAlready) {
                            RepositoryMappingDirection pausedRepositoryMappingDirection = repositoryMappingDirectionSite
                                    .getCcfMasterClient().pauseSynchronization(
                                            repositoryMappingDirectionSite
                                                    .getRepositoryMappingDirection());
                            repositoryMappingDirectionSite
                                    .setRepositoryMappingDirection(pausedRepositoryMappingDirection);
                        }
                        
                        // Date and version come from the dialog and are the same for every
                        // direction; a null version means the participant derives one from the
                        // chosen timestamp.
                        Timestamp timestamp = dialog.getResetDate();
                        String version = dialog.getResetVersion();
                        if (version == null) {
                            ICcfParticipant ccfParticipant;
                            if (repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection().equals(Directions.REVERSE)) {
                                ccfParticipant = Activator.getCcfParticipantForType(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemKind());
                            } else {
                                ccfParticipant = Activator.getCcfParticipantForType("TF"); 
                            }
                            version = ccfParticipant
                            .getResetRepositoryMappingVersion(timestamp);
                        }
                        
                        // Both fields are set on the site's current direction object and sent in
                        // one update. The returned direction replaces it, so the resume call works
                        // on the server's latest copy.
                        repositoryMappingDirectionSite
                        .getRepositoryMappingDirection()
                        .setLastSourceArtifactModificationDate(timestamp);
                        repositoryMappingDirectionSite
                        .getRepositoryMappingDirection()
                        .setLastSourceArtifactVersion(version);
                        RepositoryMappingDirection updatedRepositoryMappingDirection = repositoryMappingDirectionSite
                        .getCcfMasterClient()
                        .updateRepositoryMappingDirection(
                                repositoryMappingDirectionSite
                                .getRepositoryMappingDirection());
                        repositoryMappingDirectionSite
                        .setRepositoryMappingDirection(updatedRepositoryMappingDirection);

                        // ok, now resume the synchronization
                        if (!pausedAlready) {
                            RepositoryMappingDirection resumedRepositoryMappingDirection = repositoryMappingDirectionSite
                                    .getCcfMasterClient().resumeSynchronization(
                                            repositoryMappingDirectionSite
                                                    .getRepositoryMappingDirection());
                            repositoryMappingDirectionSite
                                    .setRepositoryMappingDirection(resumedRepositoryMappingDirection);
                        }
                    } catch (Exception e) {
                        // A failure reports the error and ends the loop; directions after it are
                        // left untouched, while those before it already carry the new date and
                        // version.
                        com.galroto.desktop.Activator
                                .handleError(e);
                        BrowserErrorDialog dialog = new BrowserErrorDialog(
                                Display.getDefault().getActiveShell(),
                                Messages.ResetSynchronizationStatusAction_0, e);
                        dialog.open();
                        break;
                    }
                }
            }

        });

        // Every collected direction is refreshed, including any not reached after an error;
        // nothing is refreshed when the view is closed.
        if (GalroToSiteView.getView() != null) {
            for (RepositoryMappingDirectionSite repositoryMappingDirectionSite : repositoryMappingDirectionSites) {
                GalroToSiteView.getView().getTreeViewer().refresh(repositoryMappingDirectionSite);
            }
        }

    }

    /**
     * Non-structured selections are ignored, leaving the previous selection and enabled state in
     * place; with a null action the selection is only stored.
     */
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
            if (action != null) {
                action.setEnabled(isEnabledForSelection());
            }
        }
    }

    /**
     * A null selection disables the action. Each direction site must hold all three permissions,
     * and other node types are not checked. So an empty selection, or one without directions,
     * enables the action, and run then opens the dialog with needsPause false and both fields
     * shown.
     */
    private boolean isEnabledForSelection() {
        if (fSelection == null)
            return false;

        Iterator iter = fSelection.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof RepositoryMappingDirectionSite) {
                RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite)object;
                if (!repositoryMappingDirectionSite.hasPermission("Reset Synchronization Status")  //$NON-NLS-1$
                        || !repositoryMappingDirectionSite.hasPermission("Pause Synchronization")  //$NON-NLS-1$
                        || !repositoryMappingDirectionSite.hasPermission("Mapping Rules") //$NON-NLS-1$
                        ) {
                    return false;
                }
            } 
        }
        return true;
    }
    
}
