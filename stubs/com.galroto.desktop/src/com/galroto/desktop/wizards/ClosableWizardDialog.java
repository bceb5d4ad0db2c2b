/* Stand-in for the host desktop plug-in's wizard dialog (not the real product). */
package com.galroto.desktop.wizards;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Shell;

/**
 * A resizable wizard dialog that the user can close from its title bar.
 */
public class ClosableWizardDialog extends WizardDialog {

    /**
     * @param parentShell the parent shell
     * @param wizard the wizard
     */
    public ClosableWizardDialog(Shell parentShell, IWizard wizard) {
        super(parentShell, wizard);
    }

    @Override
    protected boolean isResizable() {
        return true;
    }
}
