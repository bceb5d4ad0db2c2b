/*
 * Asks for a user name and password for one participant and hands them back as a Credentials
 * object once OK is pressed. createDialogArea builds the two fields and attaches one listener that
 * re-runs canFinish on every edit, createButton captures the OK button and starts it disabled, and
 * okPressed builds the credentials from the trimmed field values before closing. Callers read
 * getCredentials after the dialog returns.
 */
package com.galroto.ccf.ui.dialogs;

import com.galroto.ccf.ui.Credentials;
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

/**
 * Dialog for entering credentials for a participant.
 *
 */
public class ParticipantCredentialsDialog extends CcfDialog {

    private String participantType;
    private String user;
    /**
     * Assigned only in okPressed, so it stays null when the dialog is cancelled.
     */
    private Credentials credentials;
    private Text userText;
    private Text passwordText;
    private Button okButton;

    public ParticipantCredentialsDialog(Shell parentShell, String participantType, String user) {
        super(parentShell, "ParticipantCredentialsDialog");
        this.participantType = participantType;
        this.user = user;
    }

    protected Control createDialogArea(Composite parent) {
        // The participant type is placed between two message strings to form the shell title.
        getShell().setText(Messages.ParticipantCredentialsDialog_1 + participantType + Messages.ParticipantCredentialsDialog_2);

        Composite composite = new Composite(parent, SWT.NONE);

        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        composite.setLayout(layout);

        GridData data = new GridData(GridData.FILL_BOTH);
        composite.setLayoutData(data);

        Label userLabel = new Label(composite, SWT.NONE);
        userLabel.setText(Messages.ParticipantCredentialsDialog_3);
        userText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        userText.setLayoutData(data);
        if (user != null) {
            userText.setText(user);
        }
        Label passwordLabel = new Label(composite, SWT.NONE);
        passwordLabel.setText(Messages.ParticipantCredentialsDialog_4);
        passwordText = new Text(composite, SWT.BORDER);
        data = new GridData(GridData.FILL_HORIZONTAL);
        data.widthHint = 250;
        passwordText.setLayoutData(data);
        passwordText.setEchoChar('*');
        // With a known user already filled in, focus goes to the password field so only the
        // password needs typing.
        if (user != null) {
            passwordText.setFocus();
        }
        // The listener reads okButton, which JFace creates in createButton after this method
        // returns; because it is attached after the user text is set, pre-filling fires no event
        // while okButton is still null. OK therefore stays disabled until the first edit, even
        // with a pre-filled user.
        ModifyListener modifyListener = new ModifyListener() {
           public void modifyText(ModifyEvent e) {
               okButton.setEnabled(canFinish());
           }
        };
        userText.addModifyListener(modifyListener);
        passwordText.addModifyListener(modifyListener);
        return composite;
    }

    @Override
    protected void okPressed() {
        // Both values are trimmed, so a password with leading or trailing spaces is returned
        // without them.
        credentials = new Credentials(userText.getText().trim(), passwordText.getText().trim());
        super.okPressed();
    }

    @Override
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton) {
        Button button =  super.createButton(parent, id, label, defaultButton);
        // Only the OK button is captured and disabled; canFinish enables it once both fields hold
        // text.
        if (id == IDialogConstants.OK_ID) {
            okButton = button;
            okButton.setEnabled(false);
        }
        return button;
    }

    public Credentials getCredentials() {
        return credentials;
    }

    /**
     * A field of spaces alone counts as empty here, since both values are trimmed before the
     * length check.
     */
    private boolean canFinish() {
        if ( (userText.getText().trim().length() > 0) && (passwordText.getText().trim().length() > 0)) {
            return true;
        } else {
            return false;
        }
    }
}
