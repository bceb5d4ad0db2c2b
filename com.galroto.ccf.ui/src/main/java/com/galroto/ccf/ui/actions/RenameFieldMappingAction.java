package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.RenameFieldMappingWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the wizard that renames the selected field mapping.
 */
public class RenameFieldMappingAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	/**
	 * Opens the rename wizard for the first selected field mapping.
	 */
	public void run(IAction action) {
		if (fSelection != null && fSelection.getFirstElement() instanceof FieldMappingSite) {
			FieldMappingSite site = (FieldMappingSite) fSelection.getFirstElement();
			new CustomWizardDialog(Display.getDefault().getActiveShell(), new RenameFieldMappingWizard(site)).open();
		}
	}

	/**
	 * Keeps the selection; the action is enabled for a field mapping of its own direction (a
	 * linked mapping carries its template's name) with the "Mapping Rules" permission.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				Object object = fSelection.getFirstElement();
				action.setEnabled(object instanceof FieldMappingSite
						&& ((FieldMappingSite) object).getFieldMapping().getScope().equals(
								FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)
						&& ((FieldMappingSite) object).hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULES));
			}
		}
	}
}
