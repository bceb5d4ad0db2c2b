/*
 * Eclipse action delegate that opens the custom XSLT of a field mapping template in an editor and
 * saves edits back. run takes the site given at construction or else the first
 * FieldMappingTemplateSite in the selection. For custom XSLT templates it reloads the landscape or
 * external app template from the master client under a busy cursor, then hands the
 * CUSTOM_XSLT_DOCUMENT rule to the XSLT editor with a listener that checks versions and writes
 * updates. selectionChanged enables the action only when each CCF site has the "Mapping Rule
 * Templates" permission, each template site is custom XSLT, and landscape template sites report a
 * super user.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.CcfEntity;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.IXmlContentUpdateListener;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;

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
 * This action is triggered in FieldMappingTemplates.
 */
public class EditFieldMappingTemplateAction extends ActionDelegate {
	/**
	 * Last structured selection; run relies on it when no site was passed to the constructor.
	 */
	private IStructuredSelection fSelection;
	private FieldMappingTemplateSite fieldMappingTemplateSite;
	/**
	 * Cleared at the start of each run; set when the reload inside the busy indicator fails, then
	 * shown once at the end of run.
	 */
	private Exception exception;
	private FieldMappingRule customXsltRule;
	/**
	 * Field rather than local so the busy indicator runnable can read it and store the reloaded
	 * template; reset on each run.
	 */
	private FieldMappingTemplateSite templateSite;
	private static final String TITLE = Messages.EditFieldMappingAction_0;

	public EditFieldMappingTemplateAction() {

	}
	public EditFieldMappingTemplateAction(FieldMappingTemplateSite fieldMappingTemplateSite){
		this();
		this.fieldMappingTemplateSite = fieldMappingTemplateSite;
	}

	public void run(IAction action) {
		exception = null;
		templateSite = null;
		if(fieldMappingTemplateSite == null){ // if fieldMappingTemplate was set we do not have to determine the selected template
			// The first FieldMappingTemplateSite in the selection wins; other objects are ignored.
			for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (object instanceof FieldMappingTemplateSite) {
					templateSite = (FieldMappingTemplateSite) object;
					break;
				}
			}
		} else {
			templateSite = fieldMappingTemplateSite;
		}
		if (templateSite != null) {
			final IFieldMappingTemplate fieldMappingTemplate = templateSite.getFieldMappingTemplate();
			// Templates of any other kind are left alone without a message.
			if (fieldMappingTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT)) {
				// BusyIndicator.showWhile runs the runnable on the calling thread before
				// returning, so exception is already set when it is checked below.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							// Reloads by concrete type; a template of any other type keeps its
							// cached copy.
							if (fieldMappingTemplate instanceof FieldMappingLandscapeTemplate) {
								templateSite.setFieldMappingTemplate(templateSite.getCcfMasterClient().getFieldMappingLandscapeTemplate(fieldMappingTemplate.getId(), false));
							} else if (fieldMappingTemplate instanceof FieldMappingExternalAppTemplate) {
								templateSite.setFieldMappingTemplate(templateSite.getCcfMasterClient().getFieldMappingExternalAppTemplate(fieldMappingTemplate.getId(), false));
							}							
						} catch (Exception e) {
							exception = e;
						}
					}
				});
				if (exception == null) {
					editCustomXsltTemplate(templateSite);
				}
			}
		}
		if (exception != null) {
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display
					.getDefault().getActiveShell(), Messages.EditFieldMappingTemplateAction_0, exception);
			errorDialog.open();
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
	 * @return whether this action is applicable to the current selection
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		// A CCF site without the permission disables the action; non-CCF objects do not count, so
		// an empty selection enables it.
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Mapping Rule Templates")) {
					return false;
				}
				if (object instanceof FieldMappingTemplateSite) {
					FieldMappingTemplateSite fieldMappingTemplateSite = (FieldMappingTemplateSite) object;
					if (!fieldMappingTemplateSite.getFieldMappingTemplate().getKind().equals(FieldMappingKind.CUSTOM_XSLT)) {
						return false;
					}
					// Landscape templates also need a super user; external app templates do not.
					if (fieldMappingTemplateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
						if (!fieldMappingTemplateSite.isSuperUser()) {
							return false;
						}
					}					
				}
			}
		}
		return true;
	}

	/**
	 * Returns the first CUSTOM_XSLT_DOCUMENT rule of the site's current template, or null when
	 * there is none.
	 */
	private FieldMappingRule getCustomXsltRule(FieldMappingTemplateSite templateSite) {
		List<FieldMappingRule> rules = templateSite.getFieldMappingTemplate().getRules();
		for (FieldMappingRule rule : rules) {
			if (rule.getType().equals(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT)) {
				return rule;
			}
		}
		return null;
	}

	private void editCustomXsltTemplate(final FieldMappingTemplateSite templateSite) {
		customXsltRule = getCustomXsltRule(templateSite);
		// A template without that rule opens nothing and reports nothing.
		if (customXsltRule != null) {
			IXmlContentUpdateListener updateListener = new IXmlContentUpdateListener() {
				public void setXmlContent(String xmlContent) throws Exception {
					// The new content goes into the locally held rule first, and the whole
					// template is then sent through the update call for its concrete type.
					customXsltRule.setXmlContent(xmlContent);
					IFieldMappingTemplate updatedTemplate = null;
					if (templateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
						FieldMappingLandscapeTemplate latestTemplate = templateSite.getCcfMasterClient().getFieldMappingLandscapeTemplate(templateSite.getFieldMappingTemplate().getId(), false);
						// If the server holds version 4 while the local template is version 3, a
						// collision error is shown and nothing is sent; a null server result skips
						// the check.
						if (latestTemplate != null && latestTemplate.getVersion() != templateSite.getFieldMappingTemplate().getVersion()) {
							MessageDialog.openError(Display.getDefault().getActiveShell(), TITLE,
									Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
							return;
						}
						updatedTemplate = templateSite.getCcfMasterClient().updateFieldMappingLandscapeTemplate((FieldMappingLandscapeTemplate) templateSite.getFieldMappingTemplate());
					} else if (templateSite.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate){
						FieldMappingExternalAppTemplate latestTemplate = templateSite.getCcfMasterClient().getFieldMappingExternalAppTemplate(templateSite.getFieldMappingTemplate().getId(), false);
						if (latestTemplate != null && latestTemplate.getVersion() != templateSite.getFieldMappingTemplate().getVersion()) {
							MessageDialog.openError(Display.getDefault().getActiveShell(), TITLE,
									Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
							return;
						}
						updatedTemplate = templateSite.getCcfMasterClient().updateFieldMappingExternalAppTemplate((FieldMappingExternalAppTemplate) templateSite.getFieldMappingTemplate());
					}
					// For a template of neither type nothing is sent and the site keeps its
					// template.
					if (updatedTemplate != null) {
						templateSite.setFieldMappingTemplate(updatedTemplate);
					}
					// The rule is looked up again on the updated template so the next save writes
					// into the rule object the site now holds.
					customXsltRule = getCustomXsltRule(templateSite);
				}
				public void handleError(Exception e) {
					BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), Messages.EditFieldMappingTemplateAction_0,
							e);
					errorDialog.open();
				}					
			};
			// Passes no editor tag, and passes the template's name where the mapping action passes
			// the direction's XSL file name.
			Activator.editCustomXslt(customXsltRule, (CcfEntity)templateSite.getFieldMappingTemplate(), null, templateSite.getFieldMappingTemplate().getName(), updateListener);
		}
	}

}
