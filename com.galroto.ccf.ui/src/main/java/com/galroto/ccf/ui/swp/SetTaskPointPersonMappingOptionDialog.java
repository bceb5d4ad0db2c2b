package com.galroto.ccf.ui.swp;

import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.CcfDialog;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

/**
 * Asks whether the point person of a ScrumWorks task maps to the TeamForge assigned-to user
 * (template "TemplateTasks") or to a flex field (template "TemplateTasksFlexField").
 */
public class SetTaskPointPersonMappingOptionDialog extends CcfDialog {

    private boolean mapToAssignedToUser;
    private Button assignedToButton;

    /**
     * @param mapToAssignedToUser the choice selected when the dialog opens
     */
    public SetTaskPointPersonMappingOptionDialog(Shell parentShell, boolean mapToAssignedToUser) {
        super(parentShell, "SetTaskPointPersonMappingOptionDialog"); //$NON-NLS-1$
        this.mapToAssignedToUser = mapToAssignedToUser;
    }

    protected Control createDialogArea(Composite parent) {
        getShell().setText(Messages.SetTaskPointPersonMappingOptionDialog_1);
        Composite composite = (Composite) super.createDialogArea(parent);
        new Label(composite, SWT.WRAP).setText(Messages.SetTaskPointPersonMappingOptionDialog_2);
        assignedToButton = new Button(composite, SWT.RADIO);
        assignedToButton.setText(Messages.SetTaskPointPersonMappingOptionDialog_3);
        assignedToButton.setSelection(mapToAssignedToUser);
        Button flexFieldButton = new Button(composite, SWT.RADIO);
        flexFieldButton.setText(Messages.SetTaskPointPersonMappingOptionDialog_4);
        flexFieldButton.setSelection(!mapToAssignedToUser);
        return composite;
    }

    @Override
    protected void okPressed() {
        // copied here because the buttons are disposed once the dialog closes
        mapToAssignedToUser = assignedToButton.getSelection();
        super.okPressed();
    }

    /**
     * Returns the choice made with OK, or the initial one.
     */
    public boolean isMapToAssignedToUser() {
        return mapToAssignedToUser;
    }
}
