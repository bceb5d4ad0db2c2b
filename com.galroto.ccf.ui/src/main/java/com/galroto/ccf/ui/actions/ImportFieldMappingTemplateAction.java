/*
 * Imports field-mapping templates into the landscape or external-app template folder selected in
 * the site tree, from a local file or from a document held on the server. run handles the first
 * matching selected folder. It asks whether mapping rules are supported and opens the import
 * wizard. It then gets a local file, downloading the document into a temporary file if needed, and
 * hands it to importFieldMappingTemplate. That method parses the file through the folder's
 * CcfMasterClient and creates or updates each template, prompting on name clashes, and the site
 * and view are then refreshed. selectionChanged stores the selection that both run and
 * isEnabledForSelection read, so it must have been called before run.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingExternalAppTemplatesSite;
import com.galroto.ccf.ui.FieldMappingLandscapeTemplatesSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.dialogs.TemplateAlreadyExistsDialog;
import com.galroto.ccf.ui.wizards.ImportFieldMappingTemplateWizard;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.desktop.wizards.ClosableWizardDialog;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class ImportFieldMappingTemplateAction extends ActionDelegate {

	/**
	 * Latest structured selection, set only by selectionChanged; run iterates it and
	 * isEnabledForSelection checks it.
	 */
	private IStructuredSelection fSelection;

	/*
	 * @see ActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		// Every path inside the matching branch returns, so only the first selected template
		// folder is imported and any later ones in the selection are ignored.
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object site = iter.next();
			if (site instanceof FieldMappingTemplatesSite ||
					site instanceof FieldMappingLandscapeTemplatesSite ||
					site instanceof FieldMappingExternalAppTemplatesSite) {
				boolean supportsMappingRules;
				// If the mapping-rules check throws, the error is reported and the wizard still
				// opens, treated as if mapping rules were not supported, instead of aborting the
				// import.
				try {
					supportsMappingRules = Activator
							.supportsMappingRules(((AbstractCcfSite) site)
									.getLandscapeSite());
				} catch (Exception e1) {
					supportsMappingRules = false;
					com.galroto.desktop.Activator.handleError(e1);
				}
				// The nearest SourceForgeSite ancestor serves both the wizard and the SOAP
				// download below; it is null when the site has no such ancestor.
				SourceForgeSite sourceForgeSite = getSourceForgeSite((IGalroToSite)site);
				ImportFieldMappingTemplateWizard wizard = new ImportFieldMappingTemplateWizard(
						sourceForgeSite, supportsMappingRules);
				WizardDialog wizardDialog = new ClosableWizardDialog(Display
						.getDefault().getActiveShell(), wizard);
				// Cancelling the wizard ends the whole action with nothing imported.
				if (wizardDialog.open() == Window.CANCEL) {
					return;
				}

				// The wizard yields either a local file or a server document; with neither,
				// nothing is imported.
				if (wizard.getFile() == null && wizard.getDocument() == null) {
					return;
				} else {
					// A one-slot array feeds the loop below, which imports each file it holds.
					File[] selectedFiles = new File[1];
					File file = wizard.getFile();
					// No local file means a document was chosen: it is downloaded into a temporary
					// .xml file deleted when the JVM exits, and any download failure is logged,
					// shown in an error dialog and ends the action.
					if (file == null) {
						try {
							DocumentFileSite documentFileSite = wizard
									.getDocument();
							file = File.createTempFile(
									"fieldMappingTemplate", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
							file.deleteOnExit();
							SoapClient soapClient = SoapClient
									.getSoapClient(sourceForgeSite);
							soapClient.downloadDocument(documentFileSite
									.getDocument().getId(),
									file, 0, new NullProgressMonitor());
						} catch (Exception e) {
							com.galroto.desktop.Activator
									.handleError(e);
							MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportFieldMappingTemplateAction_0,
									e.getMessage());
							return;
						}
					}
					selectedFiles[0] = file;

					for (final File selectedFile : selectedFiles) {
						importFieldMappingTemplate(selectedFile, (IGalroToSite) site);
					}

					// The site is refreshed before the view so the view redraws from the newly
					// created or updated templates; when no view is open, neither refresh happens.
					GalroToSiteView view = GalroToSiteView.getView();
					if (view != null) {
						((IGalroToSite) site).refresh();
						view.refresh(site);
					}

					return;
				}
			}
		}
	}

	/*
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		// Non-structured selections are ignored, so the previous selection and enabled state stay
		// in effect.
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
			if (action != null)
				action.setEnabled(isEnabledForSelection());
		}
	}

	// ------------------------------------------------------
	// Private API

	private boolean isEnabledForSelection() {
		if (this.fSelection == null) {
			return false;
		}
		for (Iterator iter = this.fSelection.iterator(); iter.hasNext();) {
			Object object = iter.next();
			if (object instanceof AbstractCcfSite) {
				AbstractCcfSite ccfSite = (AbstractCcfSite) object;
				if (!ccfSite.hasPermission("Mapping Rule Templates")) { //$NON-NLS-1$
					return false;
				}
				if (ccfSite instanceof FieldMappingLandscapeTemplatesSite && !ccfSite.isSuperUser()) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Gathers the target folder's client, landscape, external app and current templates, then
	 * parses all templates from the file and imports each in turn. Any exception stops the
	 * remaining templates, but those already saved stay saved, and the error is logged and shown
	 * in a browser error dialog.
	 */
	private void importFieldMappingTemplate(File file,
			IGalroToSite site) {
		try {
			CcfMasterClient ccfMasterClient = null;
			ILandscapeSite landscapeSite = null;
			Landscape landscape = null;
			ExternalApp externalApp = null;
			List<IFieldMappingTemplate> existingTemplates = 
				new ArrayList<IFieldMappingTemplate>();
			if (site instanceof FieldMappingLandscapeTemplatesSite) {
				FieldMappingLandscapeTemplatesSite fieldMappingLandscapeTemplatesSite = 
					(FieldMappingLandscapeTemplatesSite)site;
				ccfMasterClient = fieldMappingLandscapeTemplatesSite.getCcfMasterClient();
				landscapeSite = fieldMappingLandscapeTemplatesSite.getLandscapeSite();
				// Refreshing before reading the children makes the clash check use the server's
				// current template list rather than a stale one.
				fieldMappingLandscapeTemplatesSite.refresh();
				for (IGalroToSite child : fieldMappingLandscapeTemplatesSite.getChildren()) {
					if (child instanceof FieldMappingTemplateSite) {
						existingTemplates.add(((FieldMappingTemplateSite)child).getFieldMappingTemplate());
					}
				}
			} else if (site instanceof FieldMappingExternalAppTemplatesSite) {
				FieldMappingExternalAppTemplatesSite fieldMappingExternalAppTemplatesSite = 
					(FieldMappingExternalAppTemplatesSite)site;
				ccfMasterClient = fieldMappingExternalAppTemplatesSite.getCcfMasterClient();
				landscapeSite = fieldMappingExternalAppTemplatesSite.getLandscapeSite();
				externalApp = fieldMappingExternalAppTemplatesSite.getExternalApp();
				fieldMappingExternalAppTemplatesSite.refresh();
				for (IGalroToSite child : fieldMappingExternalAppTemplatesSite.getChildren()) {
					if (child instanceof FieldMappingTemplateSite) {
						existingTemplates.add(((FieldMappingTemplateSite)child).getFieldMappingTemplate());
					}
				}
			}
			
			if (landscapeSite != null) {
				landscape = landscapeSite.getLandscape();
			}
			// Both folder kinds parse the file with getFieldMappingLandscapeTemplates; each parsed
			// template only supplies values that are copied onto a new or existing template object
			// below.
			IFieldMappingTemplate[] fieldMappingTemplates = ccfMasterClient.getFieldMappingLandscapeTemplates(
					CcfMasterClient.readFile(file));
			for (IFieldMappingTemplate template : fieldMappingTemplates) {
				IFieldMappingTemplate existingTemplate = getExistingTemplate(
						existingTemplates, template);
				TemplateAlreadyExistsDialog dialog = null;
				// On a name clash, the user can cancel, which stops this and all remaining
				// templates. The user can also replace the existing template, or enter a new name
				// that the parsed template then takes.
				if (existingTemplate != null) {
					dialog = new TemplateAlreadyExistsDialog(Display.getDefault().getActiveShell(),
							existingTemplate.getName());
					if (dialog.open() == Window.CANCEL) {
						return;
					}
					if (!dialog.isReplace()) {
						template.setName(dialog.getTemplateName());
					}
				}
				if (site instanceof FieldMappingLandscapeTemplatesSite) {
					FieldMappingLandscapeTemplate importedTemplate = null;
					// dialog is read only when existingTemplate is non-null, and it is always
					// created in that case. Example: no clash or a new name gives a new object
					// that is created, while replace reuses the existing object and updates it.
					if (existingTemplate == null || !dialog.isReplace()) {
						importedTemplate = new FieldMappingLandscapeTemplate();
					} else {
					    // When replacing, the existing template object is reused, its fields are
					    // overwritten and it is updated.
					    importedTemplate = (FieldMappingLandscapeTemplate)existingTemplate;
					}
					// The parent is the landscape of the selected folder, so the imported template
					// belongs to the target landscape whatever the file says.
					importedTemplate.setParent(landscape);
					importedTemplate.setDirection(template.getDirection());
					importedTemplate.setKind(template.getKind());
					importedTemplate.setName(template.getName());
					importedTemplate.setRules(template.getRules());
					importedTemplate.setValueMaps(template.getValueMaps());
					// The same test as above decides update versus create, so a reused object is
					// always updated and a new one always created.
					if (existingTemplate != null && dialog.isReplace()) {
						ccfMasterClient.updateFieldMappingLandscapeTemplate(importedTemplate);
					} else {
						ccfMasterClient.createFieldMappingLandscapeTemplate(importedTemplate);
					}
				} else if (site instanceof FieldMappingExternalAppTemplatesSite) {
					FieldMappingExternalAppTemplate importedTemplate = null;
					if (existingTemplate == null || !dialog.isReplace()) {
						importedTemplate = new FieldMappingExternalAppTemplate();
					} else {
					    importedTemplate = (FieldMappingExternalAppTemplate)existingTemplate;
					}
					// External-app templates get the folder's external app as parent; otherwise
					// the same copy, then update-or-create, steps apply.
					importedTemplate.setParent(externalApp);
					importedTemplate.setDirection(template.getDirection());
					importedTemplate.setKind(template.getKind());
					importedTemplate.setName(template.getName());
					importedTemplate.setRules(template.getRules());
					importedTemplate.setValueMaps(template.getValueMaps());
					if (existingTemplate != null && dialog.isReplace()) {
						ccfMasterClient.updateFieldMappingExternalAppTemplate(importedTemplate);
					} else {
						ccfMasterClient.createFieldMappingExternalAppTemplate(importedTemplate);
					}
				}
			}
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			BrowserErrorDialog dialog = new BrowserErrorDialog(
					Display.getDefault().getActiveShell(), Messages.ImportFieldMappingTemplateAction_0, e);
			dialog.open();
		}
	}
	
	/**
	 * Starts from the site's parent, so the site itself never counts, and returns the nearest
	 * SourceForgeSite ancestor or null.
	 */
	private SourceForgeSite getSourceForgeSite(IGalroToSite site) {
		IGalroToSite parent = site.getParent();
		while (parent != null) {
			if (parent instanceof SourceForgeSite) {
				return (SourceForgeSite)parent;
			}
			parent = parent.getParent();
		}
		return null;		
	}
	
	/**
	 * Matches by exact, case-sensitive name and returns the first hit or null; for example, an
	 * existing "Defects" does not match an imported "defects".
	 */
	private IFieldMappingTemplate getExistingTemplate(
			List<IFieldMappingTemplate> existingTemplates,
			IFieldMappingTemplate checkTemplate) {
		IFieldMappingTemplate existingTemplate = null;
		for (IFieldMappingTemplate template : existingTemplates) {
			if (template.getName().equals(checkTemplate.getName())) {
				existingTemplate = template;
				break;
			}
		}
		return existingTemplate;
	}

}
