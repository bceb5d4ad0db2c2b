/*
 * Lets the user edit a repository mapping direction in a dialog. When the dialog reports that
 * synchronization needs resuming, it resumes synchronization on the CCF master after a delay read
 * from the preferences. It acts either on one site given to the constructor or on every
 * RepositoryMappingDirectionSite in the current selection, opening one dialog per site. The
 * delayed task updates the site's model and then passes the tree refresh to the UI thread through
 * Display.asyncExec.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.ChangeRepositoryMappingDialog;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Action that changes certain features of a repository mapping direction.
 */
public class ChangeRepositoryMappingAction extends ActionDelegate {
	/**
	 * Set only by the second constructor; when present, run edits just this site and ignores the
	 * selection.
	 */
	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;
	private IStructuredSelection fSelection;

	/**
	 * Creates a new instance of this action.
	 */
	public ChangeRepositoryMappingAction() {
	}

	/**
	 * Creates a new instance of this action for the given repository mapping
	 * direction site.
	 * 
	 * @param repositoryMappingDirectionSite
	 *            the repository mapping direction site.
	 */
	public ChangeRepositoryMappingAction(
			RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
		this();
		this.repositoryMappingDirectionSite = repositoryMappingDirectionSite;
	}

	/**
	 * Runs this action for the given proxy action.
	 * 
	 * @param action
	 *            the action.
	 */
	public void run(IAction action) {
		if (repositoryMappingDirectionSite != null) {
			changeRepositoryMapping(repositoryMappingDirectionSite);
			return;
		}
		// Each matching selected site gets its own dialog in turn; other element types are
		// skipped.
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof RepositoryMappingDirectionSite) {
				RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
				changeRepositoryMapping(repositoryMappingDirectionSite);
			}
		}
	}

	// Change this repository mapping
	private void changeRepositoryMapping(
			final RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
		final ChangeRepositoryMappingDialog dialog = new ChangeRepositoryMappingDialog(
				Display.getDefault().getActiveShell(),
				repositoryMappingDirectionSite);
		// Nothing is scheduled when the dialog is cancelled or when it reports that no resume is
		// needed.
		if ((dialog.open() == Window.OK) && dialog.needsResume()) {
			// An int preference that has no stored value reads as 0 from the JFace preference
			// store.
			int delay = Activator.getDefault().getPreferenceStore().getInt(
					"pref_reset_delay");
			Activator.runAfterDelay(new Runnable() {
				public void run() {
					// The flag is read again when the task runs, not captured when the task is
					// scheduled.
					if (dialog.needsResume()) {
						try {
							// The master returns the updated direction, which replaces the site's
							// copy before the tree is refreshed.
							RepositoryMappingDirection updatedRepositoryMappingDirection = repositoryMappingDirectionSite
									.getCcfMasterClient()
									.resumeSynchronization(
											repositoryMappingDirectionSite
													.getRepositoryMappingDirection());
							repositoryMappingDirectionSite
									.setRepositoryMappingDirection(updatedRepositoryMappingDirection);
							// The view may be closed by the time the delay ends; in that case only
							// the model is updated.
							if (GalroToSiteView.getView() != null) {
								Display.getDefault().asyncExec(new Runnable() {
									public void run() {
										GalroToSiteView
												.getView()
												.getTreeViewer()
												.refresh(
														repositoryMappingDirectionSite);
									}
								});
							}
						} catch (Exception e) {
							// A failed resume is only logged; no dialog is opened from the delayed
							// task.
							com.galroto.desktop.Activator.handleError(e);
						}
					}
				}
			}, delay);
		}
	}

	/**
	 * Updates the availability of this action whenever the selection in the UI
	 * changes.
	 * 
	 * @param action
	 *            the proxy action.
	 * @param sel
	 *            the new selection.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
			// A null proxy action can occur; in that case only the selection is stored.
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	/**
	 * Returns true only if every selected AbstractCcfSite holds all three permissions. Other
	 * elements are ignored, and an empty selection yields true. For example, a site with the reset
	 * and pause permissions but without Mapping Rules disables the action.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (ccfSite.hasPermission("Reset Synchronization Status")
						&& ccfSite.hasPermission("Pause Synchronization")
						&& ccfSite.hasPermission("Mapping Rules")) {
					continue;
				}
				return false;
			}
		}
		return true;
	}
}
