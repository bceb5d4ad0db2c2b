/*
 * Collects a new password with a confirmation for an account whose user name and full name are
 * shown read-only, plus a check box whose state is reported through isUseForAll. createDialogArea
 * lays the widgets out in two columns and attaches one listener to the password and confirmation
 * fields that re-runs canFinish, while createButton captures the OK button and disables it.
 * okPressed copies the trimmed password and the check box state into fields before closing, and
 * callers read them through getPassword and isUseForAll afterwards.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class PasswordDialog extends CcfDialog {

    private String userName;
    private String fullName;
    private Text passwordText;
    private Text confirmText;
    private Button useForAllButton;
    private Button okButton;
    /**
     * Filled only by okPressed; after a cancel it stays null, just as useForAll stays false.
     */
    private String password;
    private boolean useForAll;

    public PasswordDialog(Shell parentShell, String userName, String fullName) {
        super(parentShell, "PasswordDialog");
        this.userName = userName;
        this.fullName = fullName;
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.PasswordDialog_1);

        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        // The message spans both columns so it sits on its own row above the label and field
        // pairs.
        Label messageLabel = new Label(composite, SWT.WRAP);
        messageLabel.setText(Messages.PasswordDialog_2);
        data = new GridData();
        data.horizontalSpan = 2;
        messageLabel.setLayoutData(data);
        
        Label userNameLabel = new Label(composite, SWT.NONE);
        userNameLabel.setText(Messages.PasswordDialog_3);
        // The user name and full name are display-only and are not read back in okPressed.
        Text userNameText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        userNameText.setLayoutData(data);
        userNameText.setText(userName);
        userNameText.setEditable(false);
        
        Label fullNameLabel = new Label(composite, SWT.NONE);
        fullNameLabel.setText(Messages.PasswordDialog_4);
        Text fullNameText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        fullNameText.setLayoutData(data);
        fullNameText.setText(fullName);
        fullNameText.setEditable(false);

        Label passwordLabel = new Label(composite, SWT.NONE);
        passwordLabel.setText(Messages.PasswordDialog_5);
        passwordText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        passwordText.setLayoutData(data);
        passwordText.setEchoChar('*');
        
        Label confirmLabel = new Label(composite, SWT.NONE);
        confirmLabel.setText(Messages.PasswordDialog_6);
        confirmText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        confirmText.setLayoutData(data);
        confirmText.setEchoChar('*');
        
        // okButton is null until createButton runs after this method, so the listener must only
        // fire on user edits made once the dialog is fully built.
        ModifyListener modifyListener = new ModifyListener() {
            public void modifyText(ModifyEvent e) {
               okButton.setEnabled(canFinish());
            }
         };
        passwordText.addModifyListener(modifyListener);
        confirmText.addModifyListener(modifyListener);
        
        // The check box spans both columns and has no listener, so toggling it never changes
        // whether OK is enabled.
        useForAllButton = new Button(composite, SWT.CHECK);
        useForAllButton.setText(Messages.PasswordDialog_7);
        data = new GridData();
        data.horizontalSpan = 2;
        useForAllButton.setLayoutData(data);

        // Focus starts on the password because the other text fields are not editable.
        passwordText.setFocus();
        
        return composite;
    }

    @Override
    protected void okPressed() {
        // Only the password field is read; the confirmation already matched it when OK was
        // enabled.
        password = passwordText.getText().trim();
        useForAll = useForAllButton.getSelection();
        super.okPressed();
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button =  super.createButton(parent, id, label, defaultButton);
        // OK starts disabled because both password fields are empty when the dialog opens.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        return button;
    }

    /**
     * True when the trimmed password is non-empty and equals the trimmed confirmation; for example
     * "abc " and "abc" match, while "abc" and "abd", or two empty fields, do not.
     */
    private boolean canFinish() {
        if ( (passwordText.getText().trim().length() > 0) &&
             passwordText.getText().trim().equals(confirmText.getText().trim()) ) {
            return true;
        } else {
            return false;
        }
    }

    public String getPassword() {
        return password;
    }

    public boolean isUseForAll() {
        return useForAll;
    }

}
