package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.ui.Activator;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;

/**
 * Wizard dialog of the plug-in: its size and location are remembered in the plug-in's dialog
 * settings under a dialog id (by default the wizard's class name), it can be made modeless, and a
 * page that has already finished the wizard can close it with {@link #finish()}.
 */
public class CustomWizardDialog extends WizardDialog {

    private final String dialogId;

    /**
     * A modal dialog whose bounds are stored under the wizard's class name.
     */
    public CustomWizardDialog(Shell parentShell, IWizard wizard) {
        this(parentShell, wizard, true);
    }

    /**
     * @param modal false lets the user work in the workbench (e.g. in an editor the wizard opened)
     *            while the wizard stays open; {@link #open()} still waits until it closes
     */
    public CustomWizardDialog(Shell parentShell, IWizard wizard, boolean modal) {
        this(parentShell, wizard, wizard.getClass().getName());
        if (!modal) {
            setShellStyle((getShellStyle() & ~SWT.APPLICATION_MODAL) | SWT.MODELESS);
        }
    }

    /**
     * A modal dialog whose bounds are stored under the given id.
     */
    public CustomWizardDialog(Shell parentShell, IWizard wizard, String dialogId) {
        super(parentShell, wizard);
        this.dialogId = dialogId;
    }

    @Override
    protected IDialogSettings getDialogBoundsSettings() {
        return DialogSettings.getOrCreateSection(Activator.getDefault().getDialogSettings(), dialogId);
    }

    /**
     * Closes the dialog with return code OK without calling the wizard's performFinish again;
     * for pages that have already finished the wizard themselves.
     */
    public void finish() {
        setReturnCode(OK);
        close();
    }
}
