/*
 * Resolves a name clash for a template by showing the existing name read-only, offering a field
 * for a different name, and a check box to replace the existing template instead. canFinish runs
 * on each name edit and on each check box toggle, enabling OK either for replacement or for a
 * valid, changed name. okPressed stores the trimmed new name and the check box state, which
 * callers read through getTemplateName and isReplace after the dialog closes.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class TemplateAlreadyExistsDialog extends CcfDialog {

    /**
     * Holds the clashing name until OK is pressed and the trimmed new name afterwards; canFinish
     * compares against it, so before OK a name equal to the original keeps OK disabled.
     */
    private String templateName;
    private Text newNameText;
    private Composite errorGroup;
    private Button replaceButton;
    private Button okButton;
    /**
     * Stays false after a cancel because only okPressed assigns it.
     */
    private boolean replace;

    public TemplateAlreadyExistsDialog(Shell parentShell, String templateName) {
        super(parentShell, "TemplateAlreadyExistsDialog4");
        this.templateName = templateName;
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.TemplateAlreadyExistsDialog_1);

        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        composite.setLayoutData(new GridData(GridData.FILL_BOTH));

        Label warningLabel = new Label(composite, SWT.NONE);
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        warningLabel.setLayoutData(gd);
        warningLabel.setText(Messages.TemplateAlreadyExistsDialog_2);

        // Two empty labels fill both columns of one row, leaving a blank line below the warning.
        new Label(composite, SWT.NONE);
        new Label(composite, SWT.NONE);

        Label nameLabel = new Label(composite, SWT.NONE);
        nameLabel.setText(Messages.TemplateAlreadyExistsDialog_3);
        Text nameText = new Text(composite, SWT.BORDER | SWT.READ_ONLY);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;
        nameText.setLayoutData(gd);
        nameText.setText(templateName);

        Label newNameLabel = new Label(composite, SWT.NONE);
        newNameLabel.setText(Messages.TemplateAlreadyExistsDialog_4);
        newNameText = new Text(composite, SWT.BORDER);
        // The new name starts equal to the clashing name, so OK stays disabled until the user
        // changes it or checks replace.
        newNameText.setText(templateName);
        gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = 300;
        newNameText.setLayoutData(gd);
        newNameText.addModifyListener(new ModifyListener() {
            public void modifyText(ModifyEvent e) {
                okButton.setEnabled(canFinish());
            }
        });

        // An empty label fills the first column so the error row lines up under the new-name
        // field.
        new Label(composite, SWT.NONE);
        errorGroup = new Composite(composite, SWT.NONE);
        GridLayout errorLayout = new GridLayout();
        errorLayout.numColumns = 2;
        errorGroup.setLayout(errorLayout);
        errorGroup.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label errorLabel = new Label(errorGroup, SWT.NONE);
        errorLabel.setImage(Activator.getDefault().getImage("error.gif"));
        Label errorMessageLabel = new Label(errorGroup, SWT.NONE);
        errorMessageLabel.setText(Messages.TemplateAlreadyExistsDialog_5);
        errorGroup.setVisible(false);

        replaceButton = new Button(composite, SWT.CHECK);
        replaceButton.setText(Messages.TemplateAlreadyExistsDialog_6);
        // Toggling replace re-runs canFinish as well; without this, checking the box would not
        // enable OK until the name was edited.
        replaceButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                okButton.setEnabled(canFinish());
            }
        });

        // Focus plus full selection lets typing overwrite the pre-filled name at once.
        newNameText.setFocus();
        newNameText.selectAll();
            
        return composite;
    }

    @Override
    protected void okPressed() {
        // The name is read even when replace is checked; with the field left unchanged,
        // getTemplateName then returns the original name.
        templateName = newNameText.getText().trim();
        replace = replaceButton.getSelection();
        super.okPressed();
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button =  super.createButton(parent, id, label, defaultButton);
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            // OK starts disabled because the name equals the clashing one and replace is
            // unchecked.
            okButton.setEnabled(false);
        }
        return button;
    }

    public String getTemplateName() {
        return templateName;
    }

    public boolean isReplace() {
        return replace;
    }

    /**
     * Example with templateName "Alpha": typing "Beta" enables OK if it passes the pattern, typing
     * "Alpha " trims to "Alpha" and keeps OK disabled, and checking replace enables OK for any
     * text, even an empty field.
     */
    private boolean canFinish() {
        // The error row appears only while replace is unchecked and a non-empty name fails the
        // pattern; checking replace hides it.
        errorGroup.setVisible(!replaceButton.getSelection() &&
                              newNameText.getText().trim().length() > 0 &&
                              !Activator.isValid(newNameText.getText().trim(), "[\\w\\s]+"));
        if ( replaceButton.getSelection() ||
             ( (newNameText.getText().trim().length() > 0) &&
               !newNameText.getText().trim().equals(templateName) &&
               Activator.isValid(newNameText.getText().trim(), "[\\w\\s]+")) ) {
            return true;
        } else {
            return false;
        }
    }

}
