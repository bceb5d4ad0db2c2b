package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.ReverseFieldMappingWizard;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Opens the wizard that reverses the selected mapping-rules field mapping or template.
 */
public class ReverseFieldMappingAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	/**
	 * Opens the reverse wizard for the first selected field mapping or template.
	 */
	public void run(IAction action) {
		AbstractCcfSite site = getSite();
		if (site != null) {
			new CustomWizardDialog(Display.getDefault().getActiveShell(), new ReverseFieldMappingWizard(site)).open();
		}
	}

	/**
	 * Keeps the selection; the action is enabled for a mapping-rules field mapping with the
	 * "Mapping Rules" permission or a mapping-rules template with the "Mapping Rule Templates"
	 * permission.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				AbstractCcfSite site = getSite();
				boolean enabled = false;
				if (site instanceof FieldMappingSite) {
					enabled = ((FieldMappingSite) site).getFieldMapping().getKind().equals(FieldMappingKind.MAPPING_RULES)
							&& site.hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULES);
				} else if (site instanceof FieldMappingTemplateSite) {
					enabled = ((FieldMappingTemplateSite) site).getFieldMappingTemplate().getKind().equals(
							FieldMappingKind.MAPPING_RULES) && site.hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULE_TEMPLATES);
				}
				action.setEnabled(enabled);
			}
		}
	}

	private AbstractCcfSite getSite() {
		Object object = fSelection == null ? null : fSelection.getFirstElement();
		return object instanceof FieldMappingSite || object instanceof FieldMappingTemplateSite
				? (AbstractCcfSite) object : null;
	}
}
