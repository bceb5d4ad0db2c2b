package com.galroto.ccf.ui.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Shows why a landscape site failed its validation and asks whether to keep it anyway.
 * {@link #open()} returns 0 for Yes (keep the site); No or closing the window returns 1.
 */
public class LandscapeValidationErrorDialog extends BrowserErrorDialog {

    private final String question;

    /**
     * @param parentShell the parent shell, may be null
     * @param title the window title
     * @param question the yes/no question shown below the error
     * @param exception the validation failure
     */
    public LandscapeValidationErrorDialog(Shell parentShell, String title, String question, Exception exception) {
        super(parentShell, title, exception);
        this.question = question;
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        if (question != null) {
            Label questionLabel = new Label(area, SWT.WRAP);
            questionLabel.setText(question);
            GridData data = new GridData(GridData.FILL_HORIZONTAL);
            data.horizontalSpan = 2;
            questionLabel.setLayoutData(data);
        }
        return area;
    }

    /**
     * Yes has the OK id (return code 0) and No the Cancel id (return code 1).
     */
    @Override
    protected void createButtonsForButtonBar(Composite parent) {
        createButton(parent, IDialogConstants.OK_ID, IDialogConstants.YES_LABEL, false);
        createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.NO_LABEL, true);
        createDetailsButton(parent);
    }
}
