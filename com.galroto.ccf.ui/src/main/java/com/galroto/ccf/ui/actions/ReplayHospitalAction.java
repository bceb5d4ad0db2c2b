package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.views.HospitalView;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Marks the selected hospital entries for replay: after one confirmation, each entry that
 * {@link #isEnabled(HospitalEntry)} gets the error code {@link #getUpdateValue()} on the master,
 * then the hospital view is refreshed. Subclasses change what is written and to which entries by
 * overriding the four template methods.
 */
public class ReplayHospitalAction extends ActionDelegate {
    private IStructuredSelection fSelection;
    private boolean hospitalEntriesUpdated;
    private Exception failure;

    @Override
    public void run(IAction action) {
        if (fSelection == null || !confirm()) {
            return;
        }
        hospitalEntriesUpdated = false;
        failure = null;
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {
                for (Object object : fSelection.toList()) {
                    if (object instanceof HospitalEntry && isEnabled((HospitalEntry) object)) {
                        HospitalEntry hospitalEntry = (HospitalEntry) object;
                        String errorCode = hospitalEntry.getErrorCode();
                        hospitalEntry.setErrorCode(getUpdateValue());
                        try {
                            HospitalView.getCcfMasterClient().updateHospitalEntry(hospitalEntry);
                            hospitalEntriesUpdated = true;
                        } catch (Exception e) {
                            // The shown entry keeps what the master has. Entries updated before
                            // the failure stay updated.
                            hospitalEntry.setErrorCode(errorCode);
                            failure = e;
                            break;
                        }
                    }
                }
            }
        });
        if (failure != null) {
            new BrowserErrorDialog(Display.getDefault().getActiveShell(), getTitle(), failure).open();
        }
        if (hospitalEntriesUpdated && HospitalView.getView() != null) {
            HospitalView.getView().refresh();
        }
    }

    /**
     * Keeps the selection and enables the action when at least one selected entry can be
     * processed.
     */
    @Override
    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
            if (action != null) {
                boolean enabled = false;
                for (Object object : fSelection.toList()) {
                    if (object instanceof HospitalEntry && isEnabled((HospitalEntry) object)) {
                        enabled = true;
                        break;
                    }
                }
                action.setEnabled(enabled);
            }
        }
    }

    /**
     * Asks the user before anything is written.
     * 
     * @return true to go on
     */
    public boolean confirm() {
        return MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                Messages.ReplayHospitalAction_0,
                Messages.ReplayHospitalAction_1);
    }

    /**
     * Entries not yet reprocessed whose replay is not already requested can be replayed.
     * 
     * @param hospitalEntry a selected entry
     * @return whether the entry is processed by this action
     */
    public boolean isEnabled(HospitalEntry hospitalEntry) {
        return !hospitalEntry.getReprocessed() && !"replay".equals(hospitalEntry.getErrorCode()); //$NON-NLS-1$
    }

    /**
     * @return the error code written to each processed entry; "replay" asks the core to replay it
     */
    public String getUpdateValue() {
        return "replay"; //$NON-NLS-1$
    }

    /**
     * @return the title of the error dialog
     */
    public String getTitle() {
        return Messages.ReplayHospitalAction_2;
    }
}
