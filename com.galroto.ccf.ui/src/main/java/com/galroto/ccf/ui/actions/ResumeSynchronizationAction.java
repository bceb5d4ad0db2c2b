/*
 * Resumes paused synchronization for whatever the user selected in the site tree, then refreshes
 * the affected tree nodes. A direction node is resumed directly. A repository mapping, external
 * app or SWP endpoint node is expanded into its repository mapping directions, and each one that
 * is paused and not hidden is resumed. The run method collects what changed into three lists while
 * the busy cursor shows, then uses them afterwards to refresh the view. The action is enabled only
 * when every CCF node in the selection carries all three required permissions and every selected
 * direction is paused and not hidden.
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

public class ResumeSynchronizationAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Distinct parent nodes of directions resumed through an external app or repository mapping
	 * node; each is reloaded and redrawn after the run.
	 */
	private List<IGalroToSite> parentList;
	/**
	 * Link ids of the external apps behind resumed SWP endpoint nodes; expanded mapping nodes
	 * whose external app has one of these ids are refreshed.
	 */
	private List<String> swpList;
	/**
	 * Direction nodes that were selected directly and resumed successfully; only these are
	 * redrawn, without reloading their parents.
	 */
	private List<RepositoryMappingDirectionSite> resumedSites;

	public void run(final IAction action) {
		// The lists are rebuilt on each run, so the refresh step only touches nodes changed by
		// this invocation.
		parentList = new ArrayList<IGalroToSite>();
		swpList = new ArrayList<String>();
		resumedSites = new ArrayList<RepositoryMappingDirectionSite>();
		// BusyIndicator runs the runnable synchronously on the calling thread, so the three lists
		// are complete before the refresh code below reads them.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				Iterator iter = fSelection.iterator();
				while (iter.hasNext()) {
					Object object = iter.next();
					// Each branch stops the whole loop on its first failure. Items handled earlier
					// stay resumed and are still refreshed, while later items are not attempted.
					if (object instanceof RepositoryMappingDirectionSite) {
						RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
						try {
							resumeSynchronization(repositoryMappingDirectionSite);
							// Recorded only after the resume call returns, so a failed direction
							// is never redrawn.
							resumedSites.add(repositoryMappingDirectionSite);
						} catch (Exception e) {
							handleError(e);
							break;
						}
					} else if (object instanceof RepositoryMappingSite) {
						RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) object;
						try {
							resumeSynchronization(repositoryMappingSite);
						} catch (Exception e) {
							handleError(e);
							break;
						}
					} else if (object instanceof ExternalAppSite) {
						ExternalAppSite externalAppSite = (ExternalAppSite) object;
						try {
							resumeSynchronization(externalAppSite);
						} catch (Exception e) {
							handleError(e);
							break;
						}
					} else if (object instanceof SwpRepositoryMappingsSite) {
						SwpRepositoryMappingsSite repositoryMappingsSite = (SwpRepositoryMappingsSite) object;
						try {
							resumeSynchronization(repositoryMappingsSite);
							// The link id is taken after a successful resume; the refresh step
							// matches expanded mapping nodes against it.
							swpList.add(repositoryMappingsSite.getExternalApp()
									.getLinkId());
						} catch (Exception e) {
							handleError(e);
							break;
						}
					}
				}
			}

			// Logs the exception through the activator and then shows it in an error dialog on the
			// active shell, so one failure gives one log entry and one dialog.
			private void handleError(Exception e) {
				Activator.handleError(e);
				BrowserErrorDialog dialog = new BrowserErrorDialog(Display
						.getDefault().getActiveShell(),
						Messages.ResumeSynchronizationAction_0, e);
				dialog.open();
			}
		});
		// When the site view is not open, nothing is refreshed; the resumed state is kept only in
		// the sites and on the server.
		if (GalroToSiteView.getView() != null) {
			for (IGalroToSite site : parentList) {
				site.refresh();
				GalroToSiteView.getView().refresh(site);
			}
			for (RepositoryMappingDirectionSite repositoryMappingDirectionSite : resumedSites) {
				GalroToSiteView.getView().refresh(
						repositoryMappingDirectionSite);
			}
			// SWP endpoint resumes do not record parents, so matching nodes are found here by
			// walking the tree's expanded elements. Collapsed mapping nodes are skipped.
			if (swpList.size() > 0) {
				for (Object element : GalroToSiteView.getView()
						.getTreeViewer().getExpandedElements()) {
					if (element instanceof RepositoryMappingSite) {
						RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) element;
						if (swpList
								.contains(repositoryMappingSite
										.getRepositoryMapping().getExternalApp()
										.getLinkId())) {
							repositoryMappingSite.refresh();
							GalroToSiteView.getView().refresh(
									repositoryMappingSite);
						}
					}
				}
			}
		}
	}

	/**
	 * Selections that are not structured are ignored, which leaves the previous selection and
	 * enablement in place.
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
	 * Returns whether this action should be enabled for the current selection
	 * state.
	 * 
	 * @return <code>true</code> if this action should be enabled given the
	 *         current selection state, else <code>false</code>
	 */
	private boolean isEnabledForSelection() {
		// Objects that are not CCF sites never disable the action, and an empty selection returns
		// true. For example, a paused direction whose site lacks "Mapping Rules" returns false.
		if (fSelection == null) {
			return false;
		}
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Reset Synchronization Status")
						|| !ccfSite.hasPermission("Pause Synchronization")
						|| !ccfSite.hasPermission("Mapping Rules")) {
					return false;
				}
			}
			if (object instanceof RepositoryMappingDirectionSite) {
				RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
				if (!repositoryMappingDirectionSite.isPaused()
						|| repositoryMappingDirectionSite.isHiddenMapping()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Resumes synchronization for the selected SWP endpoint
	 * 
	 * @param repositoryMappingsSite
	 * @throws Exception
	 */
	private void resumeSynchronization(
			SwpRepositoryMappingsSite repositoryMappingsSite) throws Exception {
		// Builds a temporary external app site, with 0 as its second argument, only to reach the
		// client and list directions. Parents are not recorded in parentList; the refresh relies
		// on swpList instead.
		ExternalAppSite externalAppSite = new ExternalAppSite(
				repositoryMappingsSite, 0,
				repositoryMappingsSite.getExternalApp());
		RepositoryMappingDirection[] repositoryMappingDirections = externalAppSite
				.getCcfMasterClient().getRepositoryMappingDirections(
						externalAppSite.getExternalApp(), false);
		for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
			RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
					repositoryMappingDirection, externalAppSite, 0);
			if (repositoryMappingDirectionSite.isPaused()
					&& !repositoryMappingDirectionSite.isHiddenMapping()) {
				resumeSynchronization(repositoryMappingDirectionSite);
			}
		}
	}

	/**
	 * Resumes synchronization for the selected external app.
	 * 
	 * @param externalAppSite
	 * @throws Exception
	 */
	private void resumeSynchronization(ExternalAppSite externalAppSite)
			throws Exception {
		// Lists every direction of the app. Each paused, non-hidden direction is resumed, and its
		// parent is added once; the contains check keeps a parent shared by two directions from
		// being refreshed twice.
		RepositoryMappingDirection[] repositoryMappingDirections = externalAppSite
				.getCcfMasterClient().getRepositoryMappingDirections(
						externalAppSite.getExternalApp(), false);
		for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
			RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
					repositoryMappingDirection, externalAppSite, 0);
			if (repositoryMappingDirectionSite.isPaused()
					&& !repositoryMappingDirectionSite.isHiddenMapping()) {
				resumeSynchronization(repositoryMappingDirectionSite);
				if (!parentList.contains(repositoryMappingDirectionSite
						.getParent())) {
					parentList.add(repositoryMappingDirectionSite.getParent());
				}
			}
		}
	}

	/**
	 * Resumes synchronization for the selected repository mapping.
	 * 
	 * @param repositoryMappingSite
	 * @throws Exception
	 */
	private void resumeSynchronization(
			RepositoryMappingSite repositoryMappingSite) throws Exception {
		// Same filter and parent tracking as the external-app case, but only the directions of
		// this one repository mapping are listed.
		RepositoryMappingDirection[] repositoryMappingDirections = repositoryMappingSite
				.getCcfMasterClient().getRepositoryMappingDirections(
						repositoryMappingSite.getRepositoryMapping(), false);
		for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
			RepositoryMappingDirectionSite repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
					repositoryMappingDirection, repositoryMappingSite, 0);
			if (repositoryMappingDirectionSite.isPaused()
					&& !repositoryMappingDirectionSite.isHiddenMapping()) {
				resumeSynchronization(repositoryMappingDirectionSite);
				if (!parentList.contains(repositoryMappingDirectionSite
						.getParent())) {
					parentList.add(repositoryMappingDirectionSite.getParent());
				}
			}
		}
	}

	/**
	 * Resumes synchronization for the selected repository mapping direction.
	 * 
	 * @param repositoryMappingDirectionSite
	 * @throws Exception
	 */
	private void resumeSynchronization(
			RepositoryMappingDirectionSite repositoryMappingDirectionSite)
			throws Exception {
		// Fetches the direction afresh by id, passing true, before resuming. The direction
		// returned by the server is stored back on the site so that the node shows the new state
		// when redrawn.
		RepositoryMappingDirection repositoryMappingDirection = repositoryMappingDirectionSite
				.getCcfMasterClient().getRepositoryMappingDirection(
						repositoryMappingDirectionSite
								.getRepositoryMappingDirection().getId(), true);
		RepositoryMappingDirection updatedRepositoryMappingDirection = repositoryMappingDirectionSite
				.getCcfMasterClient().resumeSynchronization(
						repositoryMappingDirection);
		repositoryMappingDirectionSite
				.setRepositoryMappingDirection(updatedRepositoryMappingDirection);
	}

}
