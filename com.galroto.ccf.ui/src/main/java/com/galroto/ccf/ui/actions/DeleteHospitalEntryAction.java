/*
 * Deletes the hospital entries selected in the hospital view, once the user confirms, and then
 * refreshes that view. Entries are deleted one at a time through the view's static master client,
 * under a busy cursor. The first failure is logged and stops the loop, and entries already deleted
 * stay deleted.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.views.HospitalView;
import com.galroto.desktop.Activator;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class DeleteHospitalEntryAction extends ActionDelegate {
    private IStructuredSelection fSelection;
    /**
     * A field rather than a local variable because the anonymous Runnable sets it. It is reset
     * before each run.
     */
    private boolean hospitalEntriesDeleted;

    @Override
    public void run(IAction action) {
        if (!MessageDialog.openConfirm(Display.getDefault().getActiveShell(),
                Messages.DeleteHospitalEntryAction_0,
                Messages.DeleteHospitalEntryAction_1)) {
            return;
        }
        hospitalEntriesDeleted = false;
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

            public void run() {
                for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
                    Object object = iter.next();
                    // Elements other than hospital entries are passed over without any message.
                    if (object instanceof HospitalEntry) {
                        HospitalEntry hospitalEntry = (HospitalEntry) object;
                        try {
                            HospitalView.getCcfMasterClient().deleteHospitalEntry(
                                    hospitalEntry);                           
                            hospitalEntriesDeleted = true;
                        } catch (Exception e) {
                            Activator.handleError(e);
                            break;
                        }
                    }
                }
            }
        });
        // BusyIndicator.showWhile runs the Runnable to completion on the calling thread, so the
        // flag is final here. The refresh is skipped when nothing was deleted or when the view is
        // not open.
        if(hospitalEntriesDeleted && HospitalView.getView() != null) {
            HospitalView.getView().refresh();
        }
    }

    public void selectionChanged(IAction action, ISelection sel) {
        if (sel instanceof IStructuredSelection) {
            fSelection = (IStructuredSelection) sel;
        }
    }
}
