package com.galroto.ccf.ui.actions;

import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.IRepositoryMappingDirectionWithEditableFieldMappings;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.NewFieldMappingWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the wizard that creates a field mapping from a template for the selected direction.
 */
public class NewFieldMappingAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	/**
	 * Opens the new field mapping wizard for the first selected direction.
	 */
	public void run(IAction action) {
		RepositoryMappingDirectionSite site = getDirectionSite();
		if (site != null) {
			new CustomWizardDialog(Display.getDefault().getActiveShell(), new NewFieldMappingWizard(site)).open();
		}
	}

	/**
	 * Keeps the selection; the action is enabled for a direction with the "Mapping Rules" permission.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				RepositoryMappingDirectionSite site = getDirectionSite();
				action.setEnabled(site != null && site.hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULES));
			}
		}
	}

	private RepositoryMappingDirectionSite getDirectionSite() {
		Object object = fSelection == null ? null : fSelection.getFirstElement();
		if (object instanceof IRepositoryMappingDirectionWithEditableFieldMappings) {
			return ((IRepositoryMappingDirectionWithEditableFieldMappings) object).getRepositoryMappingDirectionSite();
		}
		return object instanceof RepositoryMappingDirectionSite ? (RepositoryMappingDirectionSite) object : null;
	}
}
