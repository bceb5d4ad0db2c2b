/*
 * Opens the fix-trackers wizard once per selected repository mapping direction, or per repository
 * mapping by using that mapping's first direction fetched from the master client. The lookup runs
 * under a busy cursor and leaves its result in a field that the loop then reads. A failed lookup
 * shows an error dialog and an empty one shows nothing; in both cases no wizard opens for that
 * item. The action is disabled when any selected CCF site lacks the Repository Mappings
 * permission.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.FixTrackersWizard;
import com.galroto.desktop.Activator;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class FixTrackersAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	/**
	 * Result for the current item; a field so the anonymous Runnable can assign it.
	 */
	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;

	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			// Reset per item so the previous item's direction does not open a wizard for an item
			// that yields none.
			repositoryMappingDirectionSite = null;
			if (object instanceof RepositoryMappingDirectionSite) {
				repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
			} else if (object instanceof RepositoryMappingSite) {
				final RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) object;
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							CcfMasterClient ccfMasterClient = repositoryMappingSite.getCcfMasterClient();
							// Only the first returned direction is used, wrapped with index 0; a
							// null or empty result leaves the field null.
							RepositoryMappingDirection[] repositoryMappingDirections = ccfMasterClient.getRepositoryMappingDirections(repositoryMappingSite.getRepositoryMapping(), false);
							if ((repositoryMappingDirections != null) && (repositoryMappingDirections.length > 0)) {
								repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(repositoryMappingDirections[0], repositoryMappingSite, 0);							
							}
						} catch (Exception e) {
							Activator.handleError(e);
							BrowserErrorDialog dialog = new BrowserErrorDialog(Display
									.getDefault().getActiveShell(),
									Messages.FixTrackersAction_0, e);
							dialog.open();
						}
					}
				});
			}
			if (repositoryMappingDirectionSite != null) {
				FixTrackersWizard wizard = new FixTrackersWizard(repositoryMappingDirectionSite);
				WizardDialog dialog = new CustomWizardDialog(Display
						.getDefault().getActiveShell(), wizard);
				dialog.open();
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
	 * Items that are not AbstractCcfSite are ignored, so an empty selection enables the action,
	 * while no selection at all disables it.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Repository Mappings")) {
					return false;
				}
			}
		}
		return true;
	}
}
