/*
 * Deletes the selected field mappings on the CCF master after the user confirms, then refreshes
 * each affected repository mapping direction in the site view. The same permission check decides
 * enablement and also guards the start of run. Deletion runs under a busy cursor and stops at the
 * first failure, which is logged and shown in a BrowserErrorDialog.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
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

/**
 * Action that deletes a field mapping.
 */
public class DeleteFieldMappingAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	private static final String TITLE = Messages.DeleteFieldMappingAction_0;

	/**
	 * Creates a new instance of this action.
	 */
	public DeleteFieldMappingAction() {
    }

	/**
	 * Runs this action for the given proxy action.
	 * 
	 * @param action
	 *            the action.
	 */
	public void run(IAction action) {
		// Repeats the enablement check, so a selection with an active mapping or without the
		// permission deletes nothing.
		if (!isEnabledForSelection()) {
			return;
		}
		if (!MessageDialog.openConfirm(Display.getDefault()
				.getActiveShell(), TITLE,
				Messages.DeleteFieldMappingAction_1)) {
			return;
		}
		// Distinct parent directions of the deleted mappings, so each one is refreshed only once.
		final List<RepositoryMappingDirectionSite> parents = new ArrayList<RepositoryMappingDirectionSite>();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
						Object object = iter.next();
						if (object instanceof FieldMappingSite) {
							FieldMappingSite fieldMappingSite = (FieldMappingSite) object;
							// The parent is cast to RepositoryMappingDirectionSite, and it
							// supplies the master client used for the delete.
							RepositoryMappingDirectionSite parent = (RepositoryMappingDirectionSite) fieldMappingSite
									.getParent();
							CcfMasterClient ccfMasterClient = parent
									.getCcfMasterClient();
							ccfMasterClient.deleteFieldMapping(fieldMappingSite
									.getFieldMapping());
							if (!parents.contains(parent)) {
								parents.add(parent);
							}
						}
					}
					// A failed delete jumps to the catch and skips these refreshes, so mappings
					// deleted before it stay visible in the view until a later refresh.
					for (RepositoryMappingDirectionSite parent : parents) {
						parent.refresh();
						GalroToSiteView.getView().refresh(parent);
					}
				} catch (Exception e) {
					handleError(e);
				}
			}
		});
	}
	
	/**
	 * Logs the error, then shows it in a BrowserErrorDialog under the action's title.
	 */
	private void handleError(Exception e) {
		Activator.handleError(e);
		BrowserErrorDialog dialog = new BrowserErrorDialog(Display.getDefault()
				.getActiveShell(), TITLE, e);
		dialog.open();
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
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	/**
	 * Returns false if any selected FieldMappingSite is the active mapping or lacks the Mapping
	 * Rules permission. Other elements are ignored, and an empty selection yields true.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof FieldMappingSite) {
				FieldMappingSite fieldMappingSite = (FieldMappingSite) object;
				if (fieldMappingSite.isActiveMapping()
						|| !fieldMappingSite.hasPermission("Mapping Rules")) {
					return false;
				}
				continue;
			}
		}
		return true;
	}
}
