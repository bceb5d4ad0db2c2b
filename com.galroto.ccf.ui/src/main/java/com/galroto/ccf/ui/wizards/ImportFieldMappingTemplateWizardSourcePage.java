package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;

/**
 * Lets the user import templates from a file, a project document or the bundled default
 * mapping-rules templates. The file is preselected; the other two choices are enabled only when
 * they are available. The wizard moves on to the file or document page, and the mapping-rules
 * choice finishes here.
 */
public class ImportFieldMappingTemplateWizardSourcePage extends WizardPage {

    private static final String PAGE_NAME = "sourcePage"; //$NON-NLS-1$

    private final boolean documentAvailable;
    private final boolean mappingRulesAvailable;
    private Button fileButton;
    private Button documentButton;
    private Button mappingRulesButton;

    /**
     * Creates the page.
     *
     * @param documentAvailable whether a project document can be imported (a site is known)
     * @param mappingRulesAvailable whether the connector supports mapping rules
     */
    public ImportFieldMappingTemplateWizardSourcePage(boolean documentAvailable, boolean mappingRulesAvailable) {
        super(PAGE_NAME, Messages.ImportFieldMappingTemplateWizardSourcePage_0, null);
        this.documentAvailable = documentAvailable;
        this.mappingRulesAvailable = mappingRulesAvailable;
        setMessage(Messages.ImportFieldMappingTemplateWizardSourcePage_1);
        setPageComplete(true);
    }

    /**
     * Creates the three radio buttons.
     *
     * @param parent the parent composite
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(1, false));
        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        fileButton = new Button(composite, SWT.RADIO);
        fileButton.setText(Messages.ImportQueryWizardSourcePage_6);
        fileButton.setSelection(true);

        documentButton = new Button(composite, SWT.RADIO);
        documentButton.setText(Messages.ImportQueryWizardSourcePage_7);
        documentButton.setEnabled(documentAvailable);

        mappingRulesButton = new Button(composite, SWT.RADIO);
        mappingRulesButton.setText(Messages.ImportFieldMappingTemplateWizardSourcePage_2);
        mappingRulesButton.setEnabled(mappingRulesAvailable);

        // Next and Finish depend on the choice, so the buttons are updated on every change.
        SelectionAdapter listener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                getContainer().updateButtons();
            }
        };
        fileButton.addSelectionListener(listener);
        documentButton.addSelectionListener(listener);
        mappingRulesButton.addSelectionListener(listener);

        setControl(composite);
    }

    /**
     * @return whether the templates come from a local file
     */
    public boolean isFile() {
        return fileButton.getSelection();
    }

    /**
     * @return whether the templates come from a project document
     */
    public boolean isDocument() {
        return documentButton.getSelection();
    }
}
