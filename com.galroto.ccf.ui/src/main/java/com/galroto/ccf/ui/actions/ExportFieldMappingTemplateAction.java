/*
 * Gathers field mapping templates from the selected sites and opens the export wizard with them, a
 * suggested file name, a container site and a SourceForgeSite. The selection walk runs under a
 * busy cursor and only fills fields; the name defaults, the empty check and the wizard run
 * afterwards on those same fields. The SourceForgeSite comes from an ancestor of a selected site,
 * or failing that is rebuilt from the template container's landscape and participant configs.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.IFieldMappingTemplateContainer;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.wizards.ExportFieldMappingTemplateWizard;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.SourceForgeSite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ExportFieldMappingTemplateAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	private SourceForgeSite sourceForgeSite;
	private List<IFieldMappingTemplate> templates;
	/**
	 * Last selected site that is not a template site; its text names the default file and appears
	 * in the empty-export message.
	 */
	private IGalroToSite templateContainer;
	/**
	 * Last selected template container; also the source of the fallback SourceForgeSite.
	 */
	private IFieldMappingTemplateContainer fieldMappingTemplateContainer;
	private String defaultFileName;

	/**
	 * Clears per-run results; templates is a fresh list so repeated runs do not accumulate.
	 */
	public void run(IAction action) {
		sourceForgeSite = null;
		templateContainer = null;
		defaultFileName = null;
		templates = new ArrayList<IFieldMappingTemplate>();
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				Iterator iter = ExportFieldMappingTemplateAction.this.fSelection.iterator();
				while (iter.hasNext()) {
					Object site = iter.next();
					// Keeps trying until some selected site's ancestor chain yields a
					// SourceForgeSite, then keeps that one.
					if (sourceForgeSite == null && site instanceof IGalroToSite) {
						sourceForgeSite = getSourceForgeSite((IGalroToSite)site);
					}
					// Later matches overwrite earlier ones, so the last such site names the file,
					// e.g. a site with text Demo gives Demo.xml.
					if (site instanceof IGalroToSite && !(site instanceof FieldMappingTemplateSite)) {
						defaultFileName = ((IGalroToSite)site).getText() + ".xml";
						templateContainer = (IGalroToSite)site;
					}
					// Every container's templates are appended, so selecting two containers
					// exports both sets.
					if (site instanceof IFieldMappingTemplateContainer) {
						fieldMappingTemplateContainer = (IFieldMappingTemplateContainer)site;
						IFieldMappingTemplate[] containerTemplates = ((IFieldMappingTemplateContainer)site).getFieldMappingTemplates();
						for (IFieldMappingTemplate template : containerTemplates) {
							templates.add(template);
						}					
					}
				}	
			}
		});
		try {
			// With no non-template site selected, a single template gives its own name, e.g. Bugs
			// becomes Bugs.xml, and any other count gives the fixed name.
			if (defaultFileName == null) {
				if (templates.size() == 1) {
					defaultFileName = templates.get(0).getName() + ".xml";
				} else {
					defaultFileName = "field_mapping_templates.xml";
				}
			}
			if (templates.size() == 0) {
				MessageDialog.openInformation(
						Display.getDefault().getActiveShell(),
						Messages.ExportFieldMappingTemplateAction_1,
						"There are no templates to export in " + templateContainer.getText() + ".");
				return;
			}
			// The fallback reads configs through the master client and can throw; errors reach the
			// catch below, which shows the exception message.
			if (sourceForgeSite == null) {
				sourceForgeSite = getSourceForgeSite(fieldMappingTemplateContainer);
			}
			ExportFieldMappingTemplateWizard wizard = new ExportFieldMappingTemplateWizard(sourceForgeSite, templates, defaultFileName, templateContainer);
			WizardDialog wizardDialog = new ClosableWizardDialog(Display
					.getDefault().getActiveShell(), wizard);
			wizardDialog.open();
		} catch (Exception e) {
			Activator.handleError(e);
			MessageDialog.openError(Display.getDefault().getActiveShell(),
					com.galroto.ee.Messages.ExportQueryDefinitionAction_0, e.getMessage());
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
	 * Starts at the parent, so the given site itself is never returned; null when no ancestor is a
	 * SourceForgeSite.
	 */
	private SourceForgeSite getSourceForgeSite(IGalroToSite site) {
		for (IGalroToSite parent = site.getParent(); parent != null; parent = parent.getParent()) {
			if (parent instanceof SourceForgeSite) {
				return (SourceForgeSite)parent;
			}
		}
		return null;
	}
	
	/**
	 * Absent user or password configs leave null, while a present config with a null value becomes
	 * an empty string before use. The first URL config wins; a missing one leaves the URL null.
	 */
	private SourceForgeSite getSourceForgeSite(IFieldMappingTemplateContainer container) throws Exception {
		CcfMasterClient ccfMasterClient = container.getCcfMasterClient();
		String url = null;
		String user = null;
		String password = null;
		LandscapeConfig[] landscapeConfigs = ccfMasterClient.getLandscapeConfigs(true);
		ParticipantConfig[] participantConfigs = ccfMasterClient.getParticipantConfigs(true);
		for (LandscapeConfig landscapeConfig : landscapeConfigs) {
			if (landscapeConfig.getName().equals("ccf.landscape.tf.username")) {
				user = landscapeConfig.getVal();
				if (user == null) {
					user = "";
				}
			} else if (landscapeConfig.getName().equals("ccf.landscape.tf.password")) {
				String pwd = landscapeConfig.getVal();
				if (pwd == null) {
					pwd = "";
				}
				password = com.galroto.ccf.ui.Activator.decodePassword(pwd);
			}
		}
		for (ParticipantConfig participantConfig : participantConfigs) {
			if (participantConfig.getName().equals("ccf.participant.tf.url")) {
				url = participantConfig.getVal();
				break;
			}
		}
		SourceForgeSite sourceForgeSite = new SourceForgeSite();
		sourceForgeSite.setSiteUrl(url);
		sourceForgeSite.setUser(user);
		sourceForgeSite.setPassword(password);
		sourceForgeSite.setShowProjects("all");
		return sourceForgeSite;
	}

	/**
	 * Disabled when two selected template sites share a template name, e.g. two named Bugs. Other
	 * items are ignored, and no selection at all disables the action.
	 */
	private boolean isEnabledForSelection() {
		if (fSelection == null) {
			return false;
		}
		List<String> selectedNames = new ArrayList<String>();
		Iterator iter = fSelection.iterator();
		while (iter.hasNext()) {
			Object object = iter.next();
			if (object instanceof FieldMappingTemplateSite) {
				if (selectedNames.contains(((FieldMappingTemplateSite)object).getFieldMappingTemplate().getName())) {
					return false;
				}
				selectedNames.add(((FieldMappingTemplateSite)object).getFieldMappingTemplate().getName());
			}
		}
		return true;
	}
}
