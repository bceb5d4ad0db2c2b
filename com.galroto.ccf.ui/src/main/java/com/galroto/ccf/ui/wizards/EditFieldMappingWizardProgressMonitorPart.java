package com.galroto.ccf.ui.wizards;

import org.eclipse.jface.wizard.ProgressMonitorPart;
import org.eclipse.swt.widgets.Composite;

/**
 * Progress area of the edit field mapping wizard. Because the dialog uses this part instead of
 * its own, the Cancel button stays usable while MapForce runs; cancelling ends the MapForce
 * process at once instead of at the wizard's next look at the monitor.
 */
public class EditFieldMappingWizardProgressMonitorPart extends ProgressMonitorPart {

    private final EditFieldMappingWizard wizard;

    /**
     * @param parent
     *            the dialog's progress area
     * @param wizard
     *            the wizard whose MapForce run a cancel ends
     */
    public EditFieldMappingWizardProgressMonitorPart(Composite parent, EditFieldMappingWizard wizard) {
        super(parent, null, false);
        this.wizard = wizard;
    }

    /**
     * Marks the monitor cancelled and, when cancelling, stops the wizard's MapForce process.
     */
    @Override
    public void setCanceled(boolean canceled) {
        super.setCanceled(canceled);
        if (canceled) {
            wizard.stopMapForce();
        }
    }
}
