/*
 * Works out where field mapping templates are imported from and, on finish, stores either a File
 * or a DocumentFileSite for the caller to read. addPages adds a source page only when a site is
 * given or mapping rules are supported, always adds a file page, and adds a document page only
 * when there is a site. Navigation, canFinish and performFinish all branch on the source page the
 * same way. File uses filePage, document uses documentPage, and otherwise the mapping-rules
 * default templates file is used. Without a source page the wizard behaves as a plain file import.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ee.DocumentFileSite;
import com.galroto.ee.SourceForgeSite;

import java.io.File;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.widgets.Display;

public class ImportFieldMappingTemplateWizard extends Wizard {

	private SourceForgeSite sourceForgeSite;
	private boolean supportsMappingRules;
	private ImportFieldMappingTemplateWizardSourcePage sourcePage;
	private ImportFieldMappingTemplateWizardFilePage filePage;
	private ImportFieldMappingTemplateWizardDocumentPage documentPage;

	/**
	 * Results set by performFinish; the one not matching the chosen source stays null.
	 */
	private File file;
	private DocumentFileSite document;

	public ImportFieldMappingTemplateWizard(SourceForgeSite sourceForgeSite, boolean supportsMappingRules) {
		this.sourceForgeSite = sourceForgeSite;
		this.supportsMappingRules = supportsMappingRules;
		setWindowTitle(Messages.ImportFieldMappingTemplateWizard_0);
	}

	@Override
	public boolean performFinish() {
		// A missing source page counts as a file source.
		if (sourcePage != null && !sourcePage.isFile()) {
			if (sourcePage != null && sourcePage.isDocument()) {
				document = documentPage.getDocument();
			} else {
				try {
					// The mapping-rules choice; a failure is logged and shown in a dialog, and
					// returning false keeps the wizard open.
					file = Activator.getMappingRulesDefaultTemplatesFile();
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
					MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.ImportFieldMappingTemplateAction_0, e.getMessage());
					return false;
				}
			}
		} else {
			file = filePage.getFile();
		}
		return true;
	}
	
	@Override
	public void addPages() {
		if (sourceForgeSite != null || supportsMappingRules) {
			sourcePage = new ImportFieldMappingTemplateWizardSourcePage(
					sourceForgeSite != null, supportsMappingRules);
			addPage(sourcePage);
		}
		
		filePage = new ImportFieldMappingTemplateWizardFilePage();
		addPage(filePage);
		
		if (sourceForgeSite != null) {
			documentPage = new ImportFieldMappingTemplateWizardDocumentPage(
					sourceForgeSite);
			addPage(documentPage);
		}
		
		super.addPages();
	}

	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == sourcePage) {
			if (sourcePage.isDocument()) {
				return documentPage;
			} else if (sourcePage.isFile()) {
				return filePage;
			}
		}
		return null;
	}
	
	@Override
	public boolean canFinish() {
    	// Follows the same branches as performFinish, so Finish is enabled only when the chosen
    	// source has what performFinish reads. Mapping rules can always finish.
    	if (sourcePage != null && !sourcePage.isFile()) {
    		// Document or Mapping Rules
			if (sourcePage != null && sourcePage.isDocument()) {
				return documentPage.isPageComplete();
			} else {
				return true;
			}
    	} else {
			return filePage.isPageComplete();
    	}
	}
	
	public File getFile() {
		return file;
	}
	
	public DocumentFileSite getDocument() {
		return document;
	}
	
}
