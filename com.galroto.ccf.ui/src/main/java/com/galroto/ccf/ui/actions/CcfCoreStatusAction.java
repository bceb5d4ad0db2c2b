/*
 * Opens the connector status view for landscape sites in the selection. For each ILandscapeSite it
 * sets the view's static landscape site, shows the view by id and refreshes it. With several sites
 * selected, the last one stays displayed. Any failure is reported and shown in an error dialog.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.views.ConnectorStatusView;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

public class CcfCoreStatusAction extends ActionDelegate {

	private IStructuredSelection fSelection;

	public void run(IAction action) {
		try {
			Iterator iter = fSelection.iterator();
			while (iter.hasNext()) {
				Object object = iter.next();
				if (object instanceof ILandscapeSite) {
					ConnectorStatusView.setLandscapeSite((ILandscapeSite) object);
					ConnectorStatusView connectorStatusView = (ConnectorStatusView) Activator.getDefault()
							.getWorkbench().getActiveWorkbenchWindow().getActivePage()
							.showView("com.galroto.ccf.ui.views.ConnectorStatusView");
					connectorStatusView.refresh();
				}
			}
		}
		catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			BrowserErrorDialog errorDialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), 
					Messages.CcfCoreStatusAction_0, e);
			errorDialog.open();
		}
	}

	/**
	 * Never changes the action's enabled state; run expects a structured selection to have been
	 * stored here first.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			fSelection = (IStructuredSelection) sel;
		}
	}

}
