/*
 * Collects the destination file path and the character encoding for exporting field mapping
 * templates. The page starts incomplete, and every change to the path text reruns canFinish.
 * canFinish accepts only a non-blank absolute path that is not a directory and whose parent is an
 * existing directory. The browse button fills the same text from a save dialog preset to the
 * default name, so it goes through the same check. getFile and getEncoding read the widgets
 * directly, so they need createControl to have run first.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Messages;

import java.io.File;
import java.nio.charset.Charset;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class ExportFieldMappingTemplateWizardFilePage extends WizardPage {

	/**
	 * Offered as the initial name in the save dialog; it is not validated here.
	 */
	private String defaultFileName;
	private Text fileText;
	private Button browseButton;
	private Group encodingGroup;
	private Combo encodingCombo;
	
	public final static String PAGE_NAME = "filePage";

	/**
	 * Create the wizard page
	 */
	public ExportFieldMappingTemplateWizardFilePage(String defaultFileName) {
		super(PAGE_NAME, Messages.ExportFieldMappingTemplateWizardFilePage_0, null);
		this.defaultFileName = defaultFileName;
        setMessage(Messages.ExportFieldMappingTemplateWizardFilePage_1);
        // The path text is empty until the user types or browses, so Finish is blocked at first.
        setPageComplete(false);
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
		
		Group fileGroup = new Group(composite, SWT.NONE);
		fileGroup.setText("Fi&le:");
		GridLayout fileGroupLayout = new GridLayout();
		fileGroupLayout.numColumns = 2;
		fileGroup.setLayout(fileGroupLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		fileGroup.setLayoutData(gridData);
		
		fileText = new Text(fileGroup, SWT.BORDER);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.widthHint = 450;
		fileText.setLayoutData(gridData);
		fileText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				// Fires on typing and on programmatic setText, so a browsed path is validated the
				// same way as a typed one.
				setPageComplete(canFinish());
			}
		});

		browseButton = new Button(fileGroup, SWT.NONE);
		browseButton.setText(Messages.ExportFieldMappingTemplateWizardFilePage_2);
		browseButton.addSelectionListener(new SelectionAdapter() {
			
			public void widgetSelected(SelectionEvent e) {
				FileDialog d = new FileDialog(getShell(), SWT.SAVE
						| SWT.PRIMARY_MODAL);
				d.setText(Messages.ExportFieldMappingTemplateWizardFilePage_3);
				d.setFileName(defaultFileName);
				String file = d.open();
				if (file != null) {
					// Converting through Path and back with toOSString shows the chosen file with
					// the platform's separators.
					IPath path = new Path(file);
					fileText.setText(path.toOSString());
				}
			}

		});
		
		encodingGroup = new Group(composite, SWT.NONE);
		encodingGroup.setText(Messages.ExportFieldMappingTemplateWizardFilePage_4);
		gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		encodingGroup.setLayout(gridLayout);
		gridData = new GridData(GridData.FILL_HORIZONTAL);
		encodingGroup.setLayoutData(gridData);
		
		// Read-only, so the text can only be one of the listed charset display names.
		encodingCombo = new Combo(encodingGroup, SWT.BORDER | SWT.READ_ONLY);
		encodingCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // availableCharsets returns a map sorted by canonical name, so the list appears in that
        // order.
        for (Charset value : Charset.availableCharsets().values()) {
        	encodingCombo.add(value.displayName());
        }
        // UTF-8 is available on every Java platform, so this default always matches an entry.
        encodingCombo.setText("UTF-8");
		
		setControl(composite);
	}
	
	public String getFile() {
		// Trimmed the same way canFinish trims, so the caller gets exactly the path that was
		// validated.
		return fileText.getText().trim();
	}
	
	public String getEncoding() {
		return encodingCombo.getText();
	}
	
	/**
	 * For example, "" and "   " fail the blank check, and "out.xml" fails isValidFile because it
	 * is relative.
	 */
	private boolean canFinish() {
		if (fileText.getText().trim().length() == 0) {
			return false;
		}
		
		File file = new File(fileText.getText().trim());
		if (!isValidFile(file)) {
			return false;
		}

		return true;
	}

	/**
	 * Checks only that the path names a creatable file, so an existing regular file also passes.
	 * For example, "/" fails as a directory, and "/tmp/out.xml" passes when /tmp exists.
	 */
	private boolean isValidFile(File file) {
		if (!file.isAbsolute()) {
			return false;
		}
		
		if (file.isDirectory()) {
			return false;
		}
		
		// Null when the path has no parent component.
		File parent = file.getParentFile();
		if (parent == null) {
			return false;
		}
		
		if (!parent.exists()) {
			return false;
		}
		
		if (!parent.isDirectory()) {
			return false;
		}
				
		return true;
	}
	
}
