/*
 * Lets the user choose the export destination: a file, a document or the clipboard, shown as radio
 * buttons. The choice is remembered in the plugin's dialog settings under one key. The stored code
 * picks the initial radio, and each new selection writes its code back. Each selection also copies
 * the completeness of the page for that destination, or sets true for the clipboard.
 * canFlipToNextPage turns off Next for the clipboard. The query methods read the radio state, so
 * they need createControl to have run.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

public class ExportFieldMappingTemplateWizardTargetPage extends WizardPage {

	private Button fileButton;
	private Button documentButton;
	private Button clipboardButton;
	/**
	 * Obtained from the plugin activator, so the stored choice is read back the next time this
	 * page is built.
	 */
	private IDialogSettings settings = Activator.getDefault().getDialogSettings();
	
	public final static String PAGE_NAME = "targetPage";
	private static final String LAST_TARGET = "ExportFieldMappingTemplateWizardTargetPage.lastTarget";
	/**
	 * Single-letter codes stored as the value of LAST_TARGET.
	 */
	private static final String LAST_TARGET_FILE = "F";
	private static final String LAST_TARGET_DOCUMENT = "D";
	private static final String LAST_TARGET_CLIPBOARD = "C";

	/**
	 * Create the wizard page
	 */
	public ExportFieldMappingTemplateWizardTargetPage() {
		super(PAGE_NAME, Messages.ExportFieldMappingTemplateWizardTargetPage_0, null);
        setMessage(Messages.ExportFieldMappingTemplateWizardTargetPage_1);
        setPageComplete(true);
	}

	/**
	 * Create contents of the wizard page
	 * @param parent
	 */
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		composite.setLayout(gridLayout);
		composite.setLayoutData(new GridData(GridData.FILL_BOTH));

		fileButton = new Button(composite, SWT.RADIO);
		fileButton.setText(Messages.ExportFieldMappingTemplateWizardTargetPage_2);
		
		documentButton = new Button(composite, SWT.RADIO);
		documentButton.setText(Messages.ExportFieldMappingTemplateWizardTargetPage_3);
	
		clipboardButton = new Button(composite, SWT.RADIO);
		clipboardButton.setText(Messages.ExportFieldMappingTemplateWizardTargetPage_4);
		
		String lastTarget = null;
		// Any failure while reading is ignored and leaves lastTarget null, which selects the file
		// button.
		try {
			lastTarget = settings.get(LAST_TARGET);
		} catch (Exception e1) {
		}

		// Only "D" and "C" are recognised; a missing or unknown value falls back to the file
		// target.
		if (lastTarget != null && lastTarget.equals(LAST_TARGET_DOCUMENT)) {
			documentButton.setSelection(true);
		} else if (lastTarget != null && lastTarget.equals(LAST_TARGET_CLIPBOARD)) {
			clipboardButton.setSelection(true);
		} else {
			fileButton.setSelection(true);
		}
		
		SelectionListener selectionListener = new SelectionAdapter() {
			
			// SWT fires this for both the radio losing selection and the one gaining it; reading
			// the current state makes both events give the same result.
			public void widgetSelected(SelectionEvent e) {
				if (documentButton.getSelection()) {
					settings.put(LAST_TARGET, LAST_TARGET_DOCUMENT);
					// Finish availability follows the document page, so this page is complete only
					// when that page is.
					setPageComplete(getWizard().getPage("documentPage").isPageComplete());
				} else if (clipboardButton.getSelection()) {
					settings.put(LAST_TARGET, LAST_TARGET_CLIPBOARD);
					setPageComplete(true);
				} else {
					settings.put(LAST_TARGET, LAST_TARGET_FILE);
					setPageComplete(getWizard().getPage(ExportFieldMappingTemplateWizardFilePage.PAGE_NAME).isPageComplete());
				}
			}
		};
		fileButton.addSelectionListener(selectionListener);
		documentButton.addSelectionListener(selectionListener);
		clipboardButton.addSelectionListener(selectionListener);
		
		setControl(composite);
	}
	
	public boolean canFlipToNextPage() {
		// For the clipboard there is no further page, so Next is turned off.
		if (clipboardButton.getSelection()) {
			return false;
		}
		return true;
	}
	
	public boolean isFile() {
		return fileButton.getSelection();
	}
	
	public boolean isDocument() {
		return documentButton.getSelection();
	}
	
	public boolean isClipboard() {
		return clipboardButton.getSelection();
	}

}
