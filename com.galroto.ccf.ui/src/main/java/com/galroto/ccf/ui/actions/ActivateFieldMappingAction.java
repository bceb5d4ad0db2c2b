/*
 * Makes the field mapping chosen in the tree the active one for its repository mapping direction.
 * run confirms once, naming only the first selected mapping. Under a busy cursor it then reloads
 * each selected mapping's direction from the master client, sets the mapping active, saves it and
 * stores the returned direction on the parent node. Parents are gathered without duplicates and
 * refreshed, in model and view, only after every update. selectionChanged keeps the selection that
 * both run and the enablement check read.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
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

public class ActivateFieldMappingAction extends ActionDelegate {

	/**
	 * Last structured selection; a non-structured selection leaves it unchanged.
	 */
	private IStructuredSelection fSelection;
	private static final String TITLE = Messages.ActivateFieldMappingAction_0;
	
	@SuppressWarnings("unchecked")
	public void run(IAction action) {
		// Assumes the first selected element is a FieldMappingSite; the loop below skips other
		// types, but this cast does not.
		FieldMappingSite fieldMappingSite = (FieldMappingSite) fSelection.getFirstElement();
		boolean confirm = MessageDialog.openConfirm(Display.getDefault().getActiveShell(), TITLE, 
				Messages.ActivateFieldMappingAction_2 + fieldMappingSite.getFieldMapping().getName() +
				Messages.ActivateFieldMappingAction_3);
		if(!confirm) {
			return;
		}
		final List<RepositoryMappingDirectionSite> parents = new ArrayList<RepositoryMappingDirectionSite>();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			
			public void run() {
				try {
					Iterator iter = fSelection.iterator();
					while (iter.hasNext()) {
						Object object = iter.next();
						if (object instanceof FieldMappingSite) {
							FieldMappingSite fieldMappingSite = (FieldMappingSite) object;
							RepositoryMappingDirectionSite parent = (RepositoryMappingDirectionSite) fieldMappingSite.getParent();
							CcfMasterClient ccfMasterClient = parent.getCcfMasterClient();
							// Re-reading the direction by id applies the change to the server's
							// current state rather than the copy held by the parent.
							RepositoryMappingDirection repositoryMappingDirection = ccfMasterClient.getRepositoryMappingDirection(
									parent.getRepositoryMappingDirection().getId());
							repositoryMappingDirection.setActiveFieldMapping(fieldMappingSite.getFieldMapping());
							repositoryMappingDirection = ccfMasterClient.updateRepositoryMappingDirection(repositoryMappingDirection);
							parent.setRepositoryMappingDirection(repositoryMappingDirection);
							// Several selected mappings can share a parent; the list keeps each
							// parent once so it is refreshed once.
							if (!parents.contains(parent)) {
								parents.add(parent);
							}
						}
					}
					for (RepositoryMappingDirectionSite parent: parents) {
						parent.refresh();
						GalroToSiteView.getView().refresh(parent);
					}
				}
				catch (Exception e) {
					// An exception ends the loop; directions already updated stay saved, but no
					// parent is refreshed.
					handleError(e);
				}
			}
		});
	}

	private void handleError(Exception e) {
		Activator.handleError(e);
		BrowserErrorDialog dialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE, e);
		dialog.open();
	}

	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			// A null action is allowed; then only the stored selection changes.
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	@SuppressWarnings("unchecked")
	private boolean isEnabledForSelection() {
		// Disabled when any selected field mapping is already active or its user lacks any of the
		// three permissions. Elements of other types are ignored, so an empty selection enables
		// the action.
		if (fSelection == null) {
			return false;
		}
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof FieldMappingSite) {
				FieldMappingSite fieldMappingSite = (FieldMappingSite) object;
				if (fieldMappingSite.isActiveMapping() || 
					!fieldMappingSite.hasPermission("Reset Synchronization Status") ||
					!fieldMappingSite.hasPermission("Pause Synchronization") ||
					!fieldMappingSite.hasPermission("Mapping Rules")) {
					return false;
				}
			}
		}
		return true;
	}
	
}
