package com.galroto.ccf.ui.actions;

import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.dialogs.ChangeSiteDialog;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Changes the settings of a site.
 */
public class ChangeSiteAction extends ActionDelegate {
	private IStructuredSelection fSelection;

	/**
	 * Create a new instance of this action.
	 */
	public ChangeSiteAction() {
	}

	/**
	 * Runs this action for the given proxy action.
	 * 
	 * @param action
	 *            the action.
	 */
	public void run(IAction action) {
		boolean refreshNeeded = false;
		for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
			Object obj = iter.next();
			if (obj instanceof CcfLandscapeSite) {
				CcfLandscapeSite ccfLandscapeSite = (CcfLandscapeSite) obj;
				// Display.getCurrent() is null off the UI thread, so run must be called on the UI
				// thread.
				ChangeSiteDialog dialog = new ChangeSiteDialog(Display.getCurrent().getActiveShell(), ccfLandscapeSite);
				// Cancel in any dialog skips the remaining sites. Sites already confirmed still
				// cause the refresh below.
				if (dialog.open() == Window.CANCEL) {
					break;
				}
				refreshNeeded = true;
			}
		}
		// The whole view is refreshed once, after all dialogs have closed.
		if (refreshNeeded) {
			GalroToSiteView.getView().refresh();
		}
	}

	/**
	 * Updates the selection chosen by the user.
	 * 
	 * @param action
	 *            the proxy action.
	 * @param sel
	 *            the new selection.
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}
}
