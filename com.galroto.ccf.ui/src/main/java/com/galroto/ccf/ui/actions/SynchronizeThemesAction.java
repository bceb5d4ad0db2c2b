/*
 * Opens the themes synchronization wizard for each selected direction or repository mapping node.
 * A selected direction is used as it is. For a mapping node, the first direction returned for the
 * mapping is looked up under a busy cursor and wrapped in a new direction site. Selections of
 * other types are ignored.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.SynchronizeThemesWizard;
import com.galroto.desktop.Activator;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class SynchronizeThemesAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Cleared before each item so that a lookup that fails or returns no directions cannot carry
	 * over the previous item's direction.
	 */
	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;

	public void run(IAction action) {
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			repositoryMappingDirectionSite = null;
			if (object instanceof RepositoryMappingDirectionSite) {
				repositoryMappingDirectionSite = ((RepositoryMappingDirectionSite) object);
			} else if (object instanceof RepositoryMappingSite) {
				final RepositoryMappingSite repositoryMappingSite = ((RepositoryMappingSite) object);
				// Errors from the client are logged and then shown in an error dialog; the field
				// stays null and the wizard is skipped.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

					public void run() {
						try {
							CcfMasterClient ccfMasterClient = repositoryMappingSite
									.getCcfMasterClient();
							RepositoryMappingDirection[] repositoryMappingDirections = ccfMasterClient
									.getRepositoryMappingDirections(
											repositoryMappingSite
													.getRepositoryMapping(),
											false);
							// A null or empty result leaves the field null. Otherwise, the first
							// direction, at index 0, is chosen no matter how many are returned.
							if (repositoryMappingDirections != null
									&& repositoryMappingDirections.length > 0) {
								repositoryMappingDirectionSite = new RepositoryMappingDirectionSite(
										repositoryMappingDirections[0],
										repositoryMappingSite, 0);
							}
						} catch (Exception e) {
							Activator.handleError(e);
							BrowserErrorDialog dialog = new BrowserErrorDialog(
									Display.getDefault().getActiveShell(),
									Messages.SynchronizeThemesAction_0, e);
							dialog.open();
						}
					}
				});
			}
			// One wizard dialog is created per item that produced a direction.
			if (repositoryMappingDirectionSite != null) {
				SynchronizeThemesWizard wizard = new SynchronizeThemesWizard(
						repositoryMappingDirectionSite);
				WizardDialog dialog = new CustomWizardDialog(Display
						.getDefault().getActiveShell(), wizard);
				dialog.open();
			}
		}
	}

	/**
	 * Stores the structured selection that run iterates; enablement is left untouched.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}
}
