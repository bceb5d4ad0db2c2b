/*
 * Pauses synchronization for every repository mapping direction reachable from the selected tree
 * nodes, then refreshes the affected nodes in the site view. run walks the selection stored by
 * selectionChanged and sends each node, by type, to one of the pauseSynchronization overloads. The
 * container overloads list the node's directions from the master client and pass each unpaused,
 * non-hidden one to the direction overload, which makes the server call. Along the way they fill
 * three per-run lists (parentList, swpList, pausedSites), and the refresh code after the busy
 * indicator reads them, so run resets them before the loop. isEnabledForSelection applies the same
 * paused/hidden filter to directly selected directions.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.SwpRepositoryMappingsSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class PauseSynchronizationAction extends ActionDelegate {
    /**
     * Last structured selection passed to selectionChanged; run iterates it without a null check,
     * so it expects selectionChanged to have stored one first.
     */
    private IStructuredSelection fSelection;
    /**
     * Parents of directions paused through an ExternalAppSite or RepositoryMappingSite, kept free
     * of duplicates so each parent is refreshed once; the SwpRepositoryMappingsSite overload adds
     * nothing here.
     */
    private List<IGalroToSite> parentList;
    /**
     * Link ids of external apps whose mappings were paused through a SwpRepositoryMappingsSite;
     * the refresh step matches expanded RepositoryMappingSite nodes against these ids.
     */
    private List<String> swpList;
    /**
     * Directly selected direction sites whose pause returned without error; only these are
     * refreshed one by one.
     */
    private List<RepositoryMappingDirectionSite> pausedSites;

    public void run(IAction action) {

        // New lists on each run, so nodes from an earlier invocation are not refreshed again.
        parentList = new ArrayList<IGalroToSite>();
        swpList = new ArrayList<String>();
        pausedSites = new ArrayList<RepositoryMappingDirectionSite>();

        // BusyIndicator runs the runnable on the calling UI thread and returns only when it ends,
        // so the refresh code below sees the lists fully filled.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {

                Iterator iter = fSelection.iterator();
                while (iter.hasNext()) {
                    Object object = iter.next();
                    // Nodes are matched against the site types in this order, and any other node
                    // type is skipped. Each list entry is added only after its pause call returns,
                    // so a node whose pause throws is never recorded.
                    if (object instanceof RepositoryMappingDirectionSite) {
                        RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite)object;
                        try {
                            pauseSynchronization(repositoryMappingDirectionSite);
                            pausedSites.add(repositoryMappingDirectionSite);
                        } catch (Exception e) {
                            handleError(e);
                            // The first failure reports the error and ends the loop; nodes handled
                            // before it stay paused and are still refreshed below, and nodes after
                            // it are not touched.
                            break;
                        }
                    } else if (object instanceof RepositoryMappingSite) {
                        RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite)object;
                        try {
                            pauseSynchronization(repositoryMappingSite);
                        } catch (Exception e) {
                            handleError(e);
                            break;
                        }
                    } else if (object instanceof ExternalAppSite) {
                        ExternalAppSite externalAppSite = (ExternalAppSite)object;
                        try {
                            pauseSynchronization(externalAppSite);
                        } catch (Exception e) {
                            handleError(e);
                            break;
                        }
                    } else if (object instanceof SwpRepositoryMappingsSite) {
                        SwpRepositoryMappingsSite repositoryMappingsSite = (SwpRepositoryMappingsSite)object;
                        try {
                            pauseSynchronization(repositoryMappingsSite);
                            // this is used below to refresh the repository mappings
                            swpList.add(repositoryMappingsSite.getExternalApp()
                                    .getLinkId());
                        } catch (Exception e) {
                            handleError(e);
                            break;
                        }
                    }
                }
            }

            // Logs the exception through the desktop Activator, then shows it in a dialog on the
            // active shell with the PauseSynchronizationAction_0 message.
            private void handleError(Exception e) {
                Activator.handleError(e);
                BrowserErrorDialog dialog = new BrowserErrorDialog(Display
                        .getDefault().getActiveShell(), Messages.PauseSynchronizationAction_0, e);
                dialog.open();
            }

        });

        // When the view is not open, the pauses have still happened on the server; only the visual
        // refresh is skipped.
        if (GalroToSiteView.getView() != null) {

            // refresh the parents of the paused mapping directions
            for (IGalroToSite site : parentList) {
                site.refresh();
                GalroToSiteView.getView().refresh(site);
            }
            for (RepositoryMappingDirectionSite repositoryMappingDirectionSite : pausedSites) {
                GalroToSiteView.getView().refresh(repositoryMappingDirectionSite);
            }

            // hard refresh to get the pause status on the individual repo
            // mappings
            if (swpList.size() > 0) {
                // The direction sites built for an SWP node are temporary and not in the tree, so
                // the tree's own RepositoryMappingSite nodes are found instead. Only expanded
                // elements are checked: two expanded mappings whose app link id is in swpList are
                // both refreshed, while a collapsed one is not.
                Object[] expandedElements = GalroToSiteView.getView().getTreeViewer().getExpandedElements();
                for (Object element : expandedElements) {
                    if (element instanceof RepositoryMappingSite) {
                        RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite)element;
                        if (swpList.contains(repositoryMappingSite.getRepositoryMapping().getExternalApp().getLinkId())) {
                            repositoryMappingSite.refresh();
                            GalroToSiteView.getView().refresh(repositoryMappingSite);
                        }
                    }
                }
            }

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
     * A null selection disables the action, and an empty one enables it because the loop finds
     * nothing to reject. A single AbstractCcfSite lacking any of the three permissions, or a
     * single direction that is already paused or hidden, disables it for the whole selection.
     */
    private boolean isEnabledForSelection() {
        if (fSelection == null)
            return false;

        Iterator iter = fSelection.iterator();
        while (iter.hasNext()) {
            Object object = iter.next();
            if (object instanceof AbstractCcfSite) {
                AbstractCcfSite ccfSite = (AbstractCcfSite)object;
                if (!ccfSite.hasPermission("Reset Synchronization Status")  //$NON-NLS-1$
                        || !ccfSite.hasPermission("Pause Synchronization")  //$NON-NLS-1$
                        || !ccfSite.hasPermission("Mapping Rules")) {  //$NON-NLS-1$
                    return false;
                }
            }

            if (object instanceof RepositoryMappingDirectionSite) {
                RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite)object;
                if (repositoryMappingDirectionSite.isPaused()) {
                    return false;
                }
                if (repositoryMappingDirectionSite.isHiddenMapping()) {
                    return false;
                }
            }
        }
        return true;
    }

    private void pauseSynchronization(SwpRepositoryMappingsSite repositoryMappingsSite)
            throws Exception {
        // A temporary ExternalAppSite wraps the same external app so its master client and the
        // direction overload can be reused. Parents are not recorded here, because the tree is
        // refreshed through swpList instead.
        ExternalAppSite externalAppSite = new ExternalAppSite(
                repositoryMappingsSite, 0, repositoryMappingsSite
                        .getExternalApp());
        RepositoryMappingDirection[] repositoryMappingDirections = externalAppSite
                .getCcfMasterClient()
                .getRepositoryMappingDirections(
                        externalAppSite.getExternalApp(), false);
        // Already paused and hidden directions are skipped, matching the filter
        // isEnabledForSelection uses for selected directions.
        for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
            RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
                    repositoryMappingDirection,
                    externalAppSite, 0);
            if (!repositoryMappingDirectionSite.isPaused()) {
                if (!repositoryMappingDirectionSite.isHiddenMapping()) {
                    pauseSynchronization(repositoryMappingDirectionSite);
                }
            }
        }
    }

    private void pauseSynchronization(ExternalAppSite externalAppSite)
            throws Exception {
        RepositoryMappingDirection[] repositoryMappingDirections = externalAppSite
                .getCcfMasterClient()
                .getRepositoryMappingDirections(
                        externalAppSite.getExternalApp(), false);
        for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
            RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
                    repositoryMappingDirection, externalAppSite, 0);
            if (!repositoryMappingDirectionSite.isPaused()) {
                if (!repositoryMappingDirectionSite.isHiddenMapping()) {
                    pauseSynchronization(repositoryMappingDirectionSite);
                    // The contains check keeps parentList free of duplicates: if three directions
                    // of one parent are paused, the parent is added and refreshed once.
                    if (!parentList.contains(repositoryMappingDirectionSite.getParent())) {
                        parentList.add(repositoryMappingDirectionSite.getParent());
                    }
                }
            }
        }
    }

    private void pauseSynchronization(RepositoryMappingSite repositoryMappingSite)
            throws Exception {
        // Works like the ExternalAppSite overload but lists only the directions of this one
        // repository mapping.
        RepositoryMappingDirection[] repositoryMappingDirections = repositoryMappingSite
        .getCcfMasterClient()
        .getRepositoryMappingDirections(repositoryMappingSite.getRepositoryMapping(), false);
        for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
            RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
                    repositoryMappingDirection, repositoryMappingSite, 0);
            if (!repositoryMappingDirectionSite.isPaused()) {
                if (!repositoryMappingDirectionSite.isHiddenMapping()) {
                    pauseSynchronization(repositoryMappingDirectionSite);
                    if (!parentList.contains(repositoryMappingDirectionSite.getParent())) {
                        parentList.add(repositoryMappingDirectionSite.getParent());
                    }
                }
            }
        }
    }

    /**
     * Re-reads the direction by id so the pause is sent on the server's current record rather than
     * the copy the site holds. It then stores the returned direction in the site so isPaused and
     * the later tree refresh reflect the new state. Exceptions propagate to run's handler.
     */
    private void pauseSynchronization(
            RepositoryMappingDirectionSite repositoryMappingDirectionSite)
            throws Exception {
        // first, get a fresh copy
        RepositoryMappingDirection repositoryMappingDirection = repositoryMappingDirectionSite
                .getCcfMasterClient().getRepositoryMappingDirection(
                        repositoryMappingDirectionSite
                                .getRepositoryMappingDirection().getId(), true);

        RepositoryMappingDirection updatedRepositoryMappingDirection = repositoryMappingDirectionSite
                .getCcfMasterClient().pauseSynchronization(
                        repositoryMappingDirection);

        repositoryMappingDirectionSite
                .setRepositoryMappingDirection(updatedRepositoryMappingDirection);

    }

}
