/*
 * Opens the user-mapping wizard for each selected repository mapping direction. For a selected
 * repository mapping, it uses the mapping's first direction, fetched from the server. The field
 * repositoryMappingDirectionSite carries the chosen direction from the fetch, which runs under a
 * busy cursor, to the wizard step.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.MapUsersWizard;
import com.galroto.desktop.Activator;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class MapUsersAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	/**
	 * Written from inside the Runnable, which cannot assign a local variable, and reset to null at
	 * the start of each item so an earlier item's direction is never reused.
	 */
	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;

	/*
	 * @see ActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		for (Iterator iter = this.fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			repositoryMappingDirectionSite = null;
			if (object instanceof RepositoryMappingDirectionSite) {
				repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
			} else if (object instanceof RepositoryMappingSite) {
				final RepositoryMappingSite repositoryMappingSite = (RepositoryMappingSite) object;
				// showWhile runs the Runnable before returning, so the field is already set when
				// the check below reads it.
				BusyIndicator.showWhile(Display.getDefault(),
						new Runnable() {
					public void run() {
						try {
							CcfMasterClient ccfMasterClient = repositoryMappingSite.getCcfMasterClient();
							RepositoryMappingDirection[] repositoryMappingDirections = ccfMasterClient.getRepositoryMappingDirections(
									repositoryMappingSite.getRepositoryMapping(), false);
							// Only the first direction is used, wrapped in a site with index 0;
							// when none are returned, no wizard opens for this item.
							if (repositoryMappingDirections != null && repositoryMappingDirections.length > 0) {
								repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
										repositoryMappingDirections[0],
										repositoryMappingSite, 0);
							}
						} catch (Exception e) {
							// On a fetch failure the error is logged and shown, the field stays
							// null, and the item is skipped.
							Activator.handleError(e);
							BrowserErrorDialog dialog = new BrowserErrorDialog(
									Display.getDefault().getActiveShell(),
									Messages.MapUsersAction_0, e);
							dialog.open();
						}
					}
				});
			}
			// Items that are neither a direction nor a mapping leave the field null and are
			// skipped.
			if (repositoryMappingDirectionSite != null) {
				MapUsersWizard wizard = new MapUsersWizard(
						repositoryMappingDirectionSite);
				WizardDialog dialog = new CustomWizardDialog(Display
						.getDefault().getActiveShell(), wizard);
				// Dialogs open one after another, one for each item that yields a direction.
				dialog.open();
			}
		}
	}

	/*
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}

}
