/*
 * Drives a wizard that turns the chosen field mapping templates into one XML document and writes
 * it to a local file, the clipboard or a new document on the server. The target page decides
 * whether the file page or the document page follows it, and which of them must be complete before
 * finishing. The selection page is added only when a template container was given. performFinish
 * reads the selected templates from the selection page, builds the XML through CcfXmlHelper and
 * hands it to the chosen target, showing any failure in an error dialog.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfXmlHelper;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;

public class ExportFieldMappingTemplateWizard extends Wizard {
	private SourceForgeSite sourceForgeSite;
	private List<IFieldMappingTemplate> templates;
	private String defaultFileName;
	private IGalroToSite templateContainer;
	/**
	 * True when a container was passed in; only then is the selection page added ahead of the
	 * others.
	 */
	private boolean templateContainerSelected;

	private ExportFieldMappingTemplateWizardSelectionPage selectionPage;
	private ExportFieldMappingTemplateWizardTargetPage targetPage;
	private ExportFieldMappingTemplateWizardFilePage filePage;
	private ExportFieldMappingTemplateWizardDocumentPage documentPage;

	/**
	 * Carries a failure out of the document upload runnable, whose run method cannot throw checked
	 * exceptions; performFinish clears it first and rethrows it after the runnable returns.
	 */
	private Exception exception;

	public ExportFieldMappingTemplateWizard(SourceForgeSite sourceForgeSite,
			List<IFieldMappingTemplate> templates, String defaultFileName,
			IGalroToSite templateContainer) {
		this.sourceForgeSite = sourceForgeSite;
		this.templates = templates;
		this.defaultFileName = defaultFileName;
		this.templateContainer = templateContainer;
		this.templateContainerSelected = templateContainer != null;
		setWindowTitle(Messages.ExportFieldMappingTemplateWizard_0);
	}

	public void addPages() {
		// selectionPage
		selectionPage = new ExportFieldMappingTemplateWizardSelectionPage(
				templates, templateContainer);
		if (templateContainerSelected) {
			addPage(selectionPage);
		}

		// targetPage
		targetPage = new ExportFieldMappingTemplateWizardTargetPage();
		addPage(targetPage);

		// filePage
		filePage = new ExportFieldMappingTemplateWizardFilePage(defaultFileName);
		addPage(filePage);

		// documentPage
		documentPage = new ExportFieldMappingTemplateWizardDocumentPage(
				sourceForgeSite, defaultFileName);
		addPage(documentPage);

		super.addPages();
	}

	/**
	 * Routes selection to target, then to the document or file page according to the target
	 * choice; any other case, including the clipboard target, has no next page, so the wizard
	 * finishes from the target page.
	 */
	public IWizardPage getNextPage(IWizardPage page) {
		if (page == selectionPage) {
			return targetPage;
		}
		if (page == targetPage) {
			if (targetPage.isDocument()) {
				return documentPage;
			}
			if (targetPage.isFile()) {
				return filePage;
			}
		}
		return null;
	}

	/**
	 * Only the page that the chosen target uses must be complete; the clipboard target needs no
	 * further page, so it falls through to true.
	 */
	public boolean canFinish() {
		if (selectionPage != null && !selectionPage.isPageComplete()) {
			return false;
		}
		if (targetPage.isFile()) {
			return filePage.isPageComplete();
		}
		if (targetPage.isDocument()) {
			return documentPage.isPageComplete();
		}
		return true;
	}

	public boolean performFinish() {
		exception = null;

		if (targetPage.isFile()) {
			File file = new File(filePage.getFile());
			if (file.exists()) {
				String title = Messages.ExportFieldMappingTemplateWizard_1;
				String msg = Messages.ExportFieldMappingTemplateWizard_2;
				MessageDialog messageDialog = new MessageDialog(Display
						.getDefault().getActiveShell(), title, null, msg,
						MessageDialog.QUESTION, new String[] {
								IDialogConstants.YES_LABEL,
								IDialogConstants.CANCEL_LABEL }, 0);
				// The dialog returns the index of the pressed button, Yes being 0; Cancel or
				// closing the dialog keeps the wizard open without writing.
				if (messageDialog.open() != 0) {
					return false;
				}
			}
		}

		try {
			templates = selectionPage.getSelectedTemplates();
			Document document = CcfXmlHelper
					.createFieldMappingTemplateDocument(templates);

			if (targetPage.isFile()) {
				File file = new File(filePage.getFile());
				if (!file.exists()) {
					file.createNewFile();
				}
				// Writes in the encoding picked on the file page; the finally block closes the
				// stream even when writing fails.
				OutputStreamWriter writer = new OutputStreamWriter(
						new FileOutputStream(file), filePage.getEncoding());
				try {
					writer.write(CcfXmlHelper.xmlToString(document));
				} finally {
					writer.close();
				}
			} else if (targetPage.isClipboard()) {
				StringBuffer stringBuffer = new StringBuffer();
				stringBuffer.append(CcfXmlHelper.xmlToString(document));
				TextTransfer plainTextTransfer = TextTransfer.getInstance();
				Clipboard clipboard = new Clipboard(Display.getDefault());
				// The trimmed XML is placed as plain text, and the clipboard is disposed right
				// after because it holds a native resource.
				clipboard.setContents(
						new String[] { stringBuffer.toString().trim() },
						new Transfer[] { plainTextTransfer });
				clipboard.dispose();
			} else if (targetPage.isDocument()) {
				// showWhile runs the upload synchronously on the calling thread under a busy
				// cursor, so exception is already set when it is checked below.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							SoapClient soapClient = SoapClient
									.getSoapClient(sourceForgeSite);
							
							// The upload call takes a File, so the XML is first written to a
							// temporary file that is removed when the JVM exits.
							File file = File.createTempFile("fieldMappingTemplate", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
							file.deleteOnExit();
							OutputStreamWriter writer = new OutputStreamWriter(
									new FileOutputStream(file),
									documentPage.getEncoding());
							try {
								writer.write(CcfXmlHelper.xmlToString(document));
							} finally {
								writer.close();
							}
							soapClient.createDocument(
									documentPage.getDocumentFolderId(),
									documentPage.getFileName(),
									documentPage.getDescription(),
									documentPage.getComment(),
									documentPage.getStatus(),
									documentPage.getLock(), file,
									new NullProgressMonitor());
						} catch (Exception e) {
							exception = e; 
						}
					}
				});
				if (exception != null) {
					throw exception;
				}
			}

			return true;
		} catch (Exception e) {
			// Every failure, including a rethrown upload error, is shown and logged, and returning
			// false keeps the wizard open.
			MessageDialog.openError(
					getShell(), Messages.ExportFieldMappingTemplateWizard_3,
					e.getMessage());
			Activator.handleError(e);
			return false;
		}
	}
}
