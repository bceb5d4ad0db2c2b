package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Messages;

import java.io.File;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Text;

/**
 * Picks the local file to import templates from. The page is complete when the path names an
 * existing file.
 */
public class ImportFieldMappingTemplateWizardFilePage extends WizardPage {

    private static final String PAGE_NAME = "filePage"; //$NON-NLS-1$

    private Text fileText;

    /**
     * Creates the page, incomplete until a file is chosen.
     */
    public ImportFieldMappingTemplateWizardFilePage() {
        super(PAGE_NAME, Messages.ImportFieldMappingTemplateWizardFilePage_0, null);
        setMessage(Messages.ImportFieldMappingTemplateWizardFilePage_1);
        setPageComplete(false);
    }

    /**
     * Creates the path field and the Browse button.
     *
     * @param parent the parent composite
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        fileText = new Text(composite, SWT.BORDER);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 450;
        fileText.setLayoutData(data);
        fileText.addModifyListener(e -> updatePageComplete());

        Button browseButton = new Button(composite, SWT.PUSH);
        browseButton.setText(Messages.ImportFieldMappingTemplateWizardFilePage_2);
        browseButton.addListener(SWT.Selection, e -> {
            FileDialog dialog = new FileDialog(getShell(), SWT.OPEN | SWT.PRIMARY_MODAL);
            dialog.setText(Messages.ImportFieldMappingTemplateWizardFilePage_3);
            dialog.setFilterExtensions(new String[] { "*.xml", "*.*" }); //$NON-NLS-1$ //$NON-NLS-2$
            String path = dialog.open();
            if (path != null) {
                fileText.setText(path);
            }
        });

        setControl(composite);
    }

    /**
     * @return the chosen file (the trimmed path)
     */
    public File getFile() {
        return new File(fileText.getText().trim());
    }

    /**
     * Complete for an existing file. A path that names nothing shows an error; an empty one does
     * not.
     */
    private void updatePageComplete() {
        String path = fileText.getText().trim();
        boolean exists = path.length() > 0 && new File(path).isFile();
        setErrorMessage(path.length() > 0 && !exists ? Messages.ImportFieldMappingTemplateWizardFilePage_4 : null);
        setPageComplete(exists);
    }
}
