/*
 * Copies the rules of a selected field mapping into a field mapping template by opening a dialog
 * with those rules and the names of existing templates. Under a busy cursor, it loads the names of
 * the external-app and landscape templates from the CCF master. It takes the rules from the
 * mapping itself when the mapping is scoped to a repository mapping direction. It takes them from
 * the template the mapping refers to when the mapping is scoped to a landscape or an external app.
 * The runnable passes its results back to run through fields, which run resets first. Only the
 * first FieldMappingSite in the selection is handled.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.dialogs.CopyToFieldMappingTemplateDialog;
import com.galroto.desktop.Activator;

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
 * Action that opens a dialog that allows to copy the rules of a field mapping
 * into a field mapping template.
 */
public class CopyToFieldMappingTemplateAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Rules to hand to the dialog; stays null when the mapping's scope is none of the three
	 * handled scopes.
	 */
	private List<FieldMappingRule> fieldMappingRules;
	/**
	 * Names of the external-app templates for the mapping's external app, rebuilt on each load.
	 */
	private List<String> projectTemplateNames;
	/**
	 * Names of the landscape templates, rebuilt on each load.
	 */
	private List<String> connectorTemplateNames;
	/**
	 * Set when a landscape or external-app mapping has no template with a matching name, kind and
	 * direction.
	 */
	private boolean brokenFieldMapping;
	/**
	 * Holds a failure from the busy runnable, which cannot throw checked exceptions; run reads it
	 * after loading.
	 */
	private Exception exception;

	/**
	 * Creates a new instance of this action.
	 */
	public CopyToFieldMappingTemplateAction() {
    }

	/**
	 * Runs this action for the given proxy action.
	 * 
	 * @param action
	 *            the action.
	 */
	public void run(IAction action) {
		// Clear the results of any earlier run before loading, so a stale error or rule list is
		// not reused.
		exception = null;
		fieldMappingRules = null;
		brokenFieldMapping = false;
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			// Elements other than field mapping sites are skipped until the first field mapping
			// site is found.
			if (!(object instanceof FieldMappingSite)) {
				continue;
			}
			FieldMappingSite fieldMappingSite = (FieldMappingSite) object;
			getFieldMappingRules(fieldMappingSite);
			// A load failure is reported before a broken reference, and either one stops the
			// action without opening the copy dialog.
			if (exception != null) {
				Activator.handleError(exception);
				BrowserErrorDialog dialog = new BrowserErrorDialog(Display
						.getDefault().getActiveShell(),
						CopyToFieldMappingTemplateDialog.DIALOG_TITLE,
						exception);
				dialog.open();
				return;
			}
			if (brokenFieldMapping) {
				MessageDialog.openError(Display
						.getDefault().getActiveShell(),
						CopyToFieldMappingTemplateDialog.DIALOG_TITLE,
						Messages.CopyToFieldMappingTemplateAction_0);
				return;
			}
			// The dialog receives the rules together with both name lists.
			CopyToFieldMappingTemplateDialog dialog = new CopyToFieldMappingTemplateDialog(
					Display.getDefault().getActiveShell(), fieldMappingSite,
					fieldMappingRules, projectTemplateNames,
					connectorTemplateNames);
			// Returning here means only the first FieldMappingSite is processed, even when several
			// are selected.
			dialog.open();
			return;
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
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}
	}

	private void getFieldMappingRules(final FieldMappingSite fieldMappingSite) {
		// showWhile runs synchronously, so every field written here is set by the time run checks
		// it.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					// New lists on each call, so names from an earlier load are not carried over.
					projectTemplateNames = new ArrayList<String>();
					connectorTemplateNames = new ArrayList<String>();
					FieldMappingExternalAppTemplate[] projectTemplates = fieldMappingSite
							.getCcfMasterClient()
							.getFieldMappingExternalAppTemplates(
									fieldMappingSite.getFieldMapping()
											.getParent().getRepositoryMapping()
											.getExternalApp(), false);
					for (FieldMappingExternalAppTemplate template : projectTemplates) {
						projectTemplateNames.add(template.getName());
					}
					FieldMappingLandscapeTemplate[] connectorTemplates = fieldMappingSite
							.getCcfMasterClient()
							.getFieldMappingLandscapeTemplates(false);
					for (FieldMappingLandscapeTemplate template : connectorTemplates) {
						connectorTemplateNames.add(template.getName());
					}
					// The scope decides where the rules come from: a direction-scoped mapping
					// holds its own rules, while a landscape or external-app mapping takes them
					// from its template.
					if (fieldMappingSite.getFieldMapping().getScope().equals(
							FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
						fieldMappingRules = fieldMappingSite.getFieldMapping()
								.getRules();
					} else if (fieldMappingSite.getFieldMapping().getScope()
							.equals(FieldMappingScope.LANDSCAPE)
							|| fieldMappingSite.getFieldMapping().getScope()
									.equals(FieldMappingScope.EXTERNAL_APP)) {
						// A null result means the referenced template no longer matches, and it is
						// flagged through brokenFieldMapping.
						IFieldMappingTemplate referencedTemplate = getReferencedTemplate(fieldMappingSite);
						if (referencedTemplate != null) {
							fieldMappingRules = referencedTemplate.getRules();
						} else {
							brokenFieldMapping = true;
						}
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
	}

	// Find the template for this field mapping.
	private IFieldMappingTemplate getReferencedTemplate(
			FieldMappingSite fieldMappingSite) throws Exception {
		// Chooses the template list by the mapping's scope, then returns the first template whose
		// name and kind equal the mapping's and whose direction equals that of the mapping's
		// parent. For example, a mapping with name N and kind K under a direction D matches only a
		// template with N, K and D. Returns null if none matches.
		IFieldMappingTemplate referencedTemplate = null;
		IFieldMappingTemplate[] fieldMappingTemplates = null;
		if (fieldMappingSite.getFieldMapping().getScope().equals(
				FieldMappingScope.LANDSCAPE)) {
			fieldMappingTemplates = fieldMappingSite.getCcfMasterClient()
					.getFieldMappingLandscapeTemplates(false);
		} else if (fieldMappingSite.getFieldMapping().getScope().equals(
				FieldMappingScope.EXTERNAL_APP)) {
			fieldMappingTemplates = fieldMappingSite.getCcfMasterClient()
					.getFieldMappingExternalAppTemplates(
							fieldMappingSite.getFieldMapping().getParent()
									.getRepositoryMapping().getExternalApp(),
							false);
		}
		// The caller passes only landscape or external-app mappings, so one of the two branches
		// above has filled the array.
		for (IFieldMappingTemplate fieldMappingTemplate : fieldMappingTemplates) {
			if (fieldMappingTemplate.getName().equals(
					fieldMappingSite.getFieldMapping().getName())
					&& fieldMappingTemplate.getKind().equals(
							fieldMappingSite.getFieldMapping().getKind())
					&& fieldMappingTemplate.getDirection().equals(
							fieldMappingSite.getFieldMapping().getParent()
									.getDirection())) {
				referencedTemplate = fieldMappingTemplate;
				break;
			}
		}
		return referencedTemplate;
	}

	/**
	 * Enablement looks only at RepositoryMappingDirectionSite elements, each of which must hold
	 * the Mapping Rule Templates permission. Other elements are ignored, and an empty selection
	 * yields true.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof RepositoryMappingDirectionSite) {
				RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
				if (repositoryMappingDirectionSite
						.hasPermission("Mapping Rule Templates")) {
					continue;
				}
				return false;
			}
		}
		return true;
	}
}
