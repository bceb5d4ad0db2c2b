/*
 * Eclipse action delegate that finds one field mapping and opens the matching editor for it. run
 * takes the site given at construction, or else the first FieldMappingSite in the selection, or
 * the active FieldMappingSite child of a selected RepositoryMappingDirectionSite. Rule-based
 * mappings in a repository mapping direction scope are reloaded from the master client and opened
 * in the graphical editor. Custom XSLT mappings in that scope are opened in the XSLT editor with a
 * listener that saves edits back. Every other case goes through EditFieldMappingWizard first.
 * selectionChanged stores the selection and enables the action only when each CCF site in it has
 * the "Mapping Rules" permission.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.IXmlContentUpdateListener;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.fieldmapping.FieldMappingEditorInput;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;
import com.galroto.ccf.ui.wizards.EditFieldMappingWizard;
import com.galroto.ccf.ui.wizards.EditFieldMappingWizardProgressMonitorPart;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * This action is triggered in FieldMappingSites as well as in RepositoryMappingDirectionSites.
 */
public class EditFieldMappingAction extends ActionDelegate {
	/**
	 * Last structured selection stored by selectionChanged; run relies on it having been set when
	 * no site was passed to the constructor.
	 */
	private IStructuredSelection fSelection;
	/**
	 * Site fixed at construction; when set, run uses it and never looks at the selection.
	 */
	private FieldMappingSite fieldMappingSite;
	/**
	 * Cleared at the start of each run and set only by editNonGraphical when reloading fails, so
	 * run can show it in one dialog after dispatch.
	 */
	private Exception exception;
	/**
	 * Custom XSLT rule being edited; the update listener looks it up again before each save so the
	 * content lands in the rule of the mapping the site currently holds.
	 */
	private FieldMappingRule customXsltRule;
	private static final String TITLE = Messages.EditFieldMappingAction_0;

	public static final int WIZARD = 0;
	public static final int EDITOR = 1;

	public EditFieldMappingAction() {

	}
	public EditFieldMappingAction(FieldMappingSite fieldMappingSite){
		this();
		this.fieldMappingSite = fieldMappingSite;
	}

	public void run(IAction action) {
		exception = null;
		FieldMappingSite mappingSite = null;
		if(fieldMappingSite == null){ // if fieldMapping was set we do not have to determine the selected mapping
			// Only the first FieldMappingSite or RepositoryMappingDirectionSite in the selection
			// counts, because both branches leave the loop; other objects are skipped.
			for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (object instanceof FieldMappingSite) {
					mappingSite = (FieldMappingSite) object;
					break;
				} else {
					if (object instanceof RepositoryMappingDirectionSite) {
						RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) object;
						// For a direction site, the first child that is a FieldMappingSite and
						// reports isActiveMapping is chosen.
						IGalroToSite[] sites = repositoryMappingDirectionSite.getChildren();
						for (IGalroToSite site : sites) {
							if (site instanceof FieldMappingSite) {
								FieldMappingSite fieldMappingSite = (FieldMappingSite) site;
								if (fieldMappingSite.isActiveMapping()) {
									mappingSite = fieldMappingSite;
									break;
								}
							}
						}
						// With no active child the user sees an error naming the direction, and
						// mappingSite stays null so nothing is edited.
						if (mappingSite == null) {
							MessageDialog.openError(Display.getDefault()
									.getActiveShell(),
									Messages.EditFieldMappingAction_1,
									repositoryMappingDirectionSite.getText()
											+ Messages.EditFieldMappingAction_2);
						}
						// Leaves the loop even when no active mapping was found, so later selected
						// objects are not tried.
						break;
					}
				}
			}
		} else {
			mappingSite = fieldMappingSite;
		}
		if (mappingSite != null) {
			// Dispatch on kind and scope: MAPPING_RULES in direction scope goes straight to the
			// graphical editor, CUSTOM_XSLT in direction scope to the XSLT editor, and any other
			// kind or scope goes through the wizard.
			if (mappingSite.getFieldMapping().getKind().equals(FieldMappingKind.MAPPING_RULES) && mappingSite.getFieldMapping().getScope().equals(
					FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
				// Reloads the mapping by id so the editor starts from the server state rather than
				// the cached copy; a failure is logged, shown, and ends run before any editor
				// opens.
				try {
					mappingSite
							.setFieldMapping(mappingSite
									.getCcfMasterClient()
									.getFieldMapping(
											mappingSite.getFieldMapping().getId()));
				} catch (Exception e) {
					Activator.handleError(e);
					BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE,
							e);
					errorDialog.open();
					return;
				}				
				openMappingRulesEditor(mappingSite, null);
			} else if (mappingSite.getFieldMapping().getKind().equals(FieldMappingKind.CUSTOM_XSLT) && mappingSite.getFieldMapping().getScope().equals(
					FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
				editNonGraphical(mappingSite);
			} else {
				final EditFieldMappingWizard wizard = new EditFieldMappingWizard(mappingSite);
				// Anonymous subclass replaces the dialog's progress monitor part with one bound to
				// this wizard.
				WizardDialog dialog = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard, false) {
					@Override
					protected ProgressMonitorPart createProgressMonitorPart(
							Composite composite, GridLayout pmlayout) {
						return new EditFieldMappingWizardProgressMonitorPart(composite, wizard);
					}
				};
				// The editor follows only if the wizard finished with OK and the mapping now held
				// by the site is of kind MAPPING_RULES; cancelling ends here.
				if (dialog.open() == Window.OK && mappingSite.getFieldMapping().getKind().equals(FieldMappingKind.MAPPING_RULES)) {
					try {
						mappingSite
								.setFieldMapping(mappingSite
										.getCcfMasterClient()
										.getFieldMapping(
												mappingSite.getFieldMapping().getId()));
						IFieldMappingTemplate referencedTemplate = null;
						// Outside direction scope the template picked in the wizard goes to the
						// editor; in direction scope it is not passed, but a picked template
						// refreshes the parent site and posts a tree view refresh to the UI
						// thread.
						if (!mappingSite.getFieldMapping().getScope().equals(
								FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
							referencedTemplate = wizard.getReferencedTemplate();
						} else if (wizard.getReferencedTemplate() != null) {
							final IGalroToSite parentSite = mappingSite.getParent();
							parentSite.refresh();
							Display.getDefault().asyncExec(new Runnable() {
								public void run() {
									GalroToSiteView.getView().refresh(parentSite);
								}
							});
						}
						openMappingRulesEditor(mappingSite, referencedTemplate);
					} catch (Exception e) {
						Activator.handleError(e);
						BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE,
								e);
						errorDialog.open();
						return;
					}				
				}
			}
		}
		// Only editNonGraphical sets exception; the other branches report their errors where they
		// occur.
		if (exception != null) {
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display
					.getDefault().getActiveShell(), TITLE, exception);
			errorDialog.open();
		}
	}

	/**
	 * Wraps the site in editor input together with the referenced template, which may be null, and
	 * opens the FieldMappingEditor in the active page; an open failure is only logged.
	 */
	private void openMappingRulesEditor(FieldMappingSite mappingSite,
			IFieldMappingTemplate referencedTemplate) {
		FieldMappingEditorInput editorInput = new FieldMappingEditorInput(mappingSite);
		editorInput.setReferencedTemplate(referencedTemplate);
		IWorkbenchPage page = com.galroto.ccf.ui.Activator.getDefault().getWorkbench()
		.getActiveWorkbenchWindow().getActivePage();
		try {
			page.openEditor(editorInput,"com.galroto.ccf.ui.fieldmapping.FieldMappingEditor"); //$NON-NLS-1$
		} catch (PartInitException e) {
			Activator.handleError(e);
		}
	}


	private void editNonGraphical(FieldMappingSite mappingSite) {
		try {
			// Reload failure is stored for run to show rather than shown here, and nothing opens.
			mappingSite
			.setFieldMapping(mappingSite
					.getCcfMasterClient()
					.getFieldMapping(
							mappingSite.getFieldMapping().getId()));
		} catch (Exception e) {
			exception = e;
			return;
		}
		customXsltRule = getFieldMappingRule(mappingSite, FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT);
		// A mapping without a CUSTOM_XSLT_DOCUMENT rule opens nothing and reports nothing.
		if (customXsltRule != null) {
			IXmlContentUpdateListener updateListener = new IXmlContentUpdateListener() {
				public void setXmlContent(String xmlContent) throws Exception {
					FieldMapping latestFieldMapping = mappingSite.getCcfMasterClient().getFieldMapping(mappingSite.getFieldMapping().getId(), false);
					// Optimistic check: if the server holds version 4 while the local mapping is
					// version 3, someone saved in between, so a collision error is shown and
					// nothing is written; a null server result skips the check.
					if (latestFieldMapping != null && latestFieldMapping.getVersion() != mappingSite.getFieldMapping().getVersion()) {
						MessageDialog.openError(Display.getDefault().getActiveShell(), TITLE,
								com.galroto.ccf.ui.Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
						return;
					}
					// Looks the rule up again on the site's current mapping, which earlier saves
					// may have replaced.
					customXsltRule = getFieldMappingRule(mappingSite, FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT);
					customXsltRule.setXmlContent(xmlContent);
					FieldMapping updatedFieldMapping = mappingSite.getCcfMasterClient().updateFieldMapping(mappingSite.getFieldMapping());
					// Keeping the returned mapping gives the next save the new version to compare
					// against.
					mappingSite.setFieldMapping(updatedFieldMapping);
				}
				public void handleError(Exception e) {
					BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE,
							e);
					errorDialog.open();
				}					
			};
			// Casts the parent to RepositoryMappingDirectionSite; the editor tag joins the
			// direction text and the mapping id, e.g. id 42 gives "..._FieldMapping_42".
			RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) mappingSite.getParent();
			String editorTag = repositoryMappingDirectionSite.getTextWithoutHospitalEntries() + "_FieldMapping_" +
			mappingSite.getFieldMapping().getId();
			com.galroto.ccf.ui.Activator.editCustomXslt(customXsltRule,	mappingSite.getFieldMapping(), editorTag, repositoryMappingDirectionSite.getXslFileName(), updateListener);
			
		}
	}

	/**
	 * Linear scan of the site's current mapping rules that returns the first rule of the given
	 * type, or null when none matches.
	 */
	private FieldMappingRule getFieldMappingRule(FieldMappingSite mappingSite,
			FieldMappingRuleType fieldMappingRuleType) {
		FieldMappingRule rule = null;
		List<FieldMappingRule> fieldMappingRules = mappingSite.getFieldMapping().getRules();
		for (FieldMappingRule fieldMappingRule : fieldMappingRules) {
			if (fieldMappingRule.getType().equals(fieldMappingRuleType)) {
				rule = fieldMappingRule;
				break;
			}
		}
		return rule;
	}
	
	public void selectionChanged(IAction action, ISelection sel) {
		// Non-structured selections are ignored, leaving the stored selection and enablement
		// unchanged.
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
			if (action != null) {
				action.setEnabled(isEnabledForSelection());
			}
		}

	}

	/**
	 * @return whether this action is applicable to the current selection
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		// Enabled only when every AbstractCcfSite in the selection has the permission; other
		// objects do not count, so an empty selection enables the action.
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Mapping Rules")) {
					return false;
				}
			}
		}
		return true;
	}
}
