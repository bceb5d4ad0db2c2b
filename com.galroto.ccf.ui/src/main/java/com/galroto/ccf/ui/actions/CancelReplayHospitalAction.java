/*
 * Cancels a pending replay on hospital entries by reusing ReplayHospitalAction and overriding its
 * confirmation, enablement test, update value and title.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.ui.Messages;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;

public class CancelReplayHospitalAction extends ReplayHospitalAction {

	@Override
	public boolean confirm() {
		return MessageDialog.openConfirm(Display.getDefault().getActiveShell(), 
				Messages.CancelReplayHospitalAction_0,  
				Messages.CancelReplayHospitalAction_1);
	}

	@Override
	public boolean isEnabled(HospitalEntry hospitalEntry) {
		String errorCode = hospitalEntry.getErrorCode();
		// Only entries with error code "replay" that are not yet reprocessed qualify; a null code
		// disables the action.
		if (errorCode != null && !hospitalEntry.getReprocessed() && 
				hospitalEntry.getErrorCode().equals("replay")) {
			return true;
		}
		return false;
	}

	@Override
	public String getUpdateValue() {
		return "Replay canceled";  //$NON-NLS-1$
	}

	@Override
	public String getTitle() {
		return Messages.CancelReplayHospitalAction_2;
	}

}
