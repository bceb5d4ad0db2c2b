/*
 * Sets the stored project title of each selected external app on the CCF master, then refreshes
 * the parents of the changed sites in the site view. With at most one item selected, it fetches
 * the TeamForge project at the app's path under a busy cursor and lets the user edit a title in a
 * dialog. With several items selected, it asks for confirmation and later reads each project's
 * current title from TeamForge. Fields carry state between run, its runnables and the helpers, so
 * run resets them first.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.dialogs.ExternalAppProjectTitleDialog;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.teamforge.api.main.ProjectDO;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;

/**
 * Action that changes the project title of an external app.
 */
public class ChangeExternalAppTitleAction extends ActionDelegate {
	private IStructuredSelection fSelection;
	/**
	 * Title chosen in the dialog for a single selection; null makes setTitle take each app's title
	 * from its TeamForge project instead.
	 */
	private String title;
	/**
	 * Last project fetched from TeamForge; written inside busy-indicator runnables and read after
	 * they return.
	 */
	private ProjectDO projectDO;
	/**
	 * Holds a failure from the first busy runnable, since a Runnable cannot throw checked
	 * exceptions; checked as soon as showWhile returns.
	 */
	private Exception exception;
	/**
	 * Cached by getSoapClient and cleared at the start of each run, so each run builds its client
	 * from its first site.
	 */
	private TFSoapClient soapClient;
	/**
	 * Distinct parent sites of the updated apps, collected by setTitle so that each is refreshed
	 * only once.
	 */
	private List<IGalroToSite> parents;	
	private static final String TITLE = Messages.ChangeExternalAppTitleAction_0;

	/**
	 * Creates a new instance of this action.
	 */
	public ChangeExternalAppTitleAction() {
    }

	/**
	 * Runs this action for the given proxy action.
	 * 
	 * @param action
	 *            the action.
	 */
	public void run(IAction action) {
		// Reset per-run state so values such as a title typed in an earlier run are not reused for
		// this one.
		title = null;
		exception = null;
		soapClient = null;
		this.parents = new ArrayList<IGalroToSite>();
		// One selected item goes through the edit dialog; more than one gets only a confirmation
		// and leaves title null.
		if (fSelection.size() <= 1) {
			final ExternalAppSite externalAppSite = (ExternalAppSite) fSelection
					.getFirstElement();
			try {
				// showWhile runs the runnable synchronously on this thread, so projectDO and
				// exception are set when it returns.
				BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
					public void run() {
						try {
							projectDO = getSoapClient(externalAppSite)
									.getProjectByPath(
											externalAppSite.getExternalApp()
													.getProjectPath());
						} catch (Exception e) {
							exception = e;
						}
					}
				});
				if (exception != null) {
					handleTeamForgeError(exception);
					return;
				}
				// The dialog shows the app's stored title next to the TeamForge project's path and
				// title, and the user's choice becomes title.
				ExternalAppProjectTitleDialog dialog = new ExternalAppProjectTitleDialog(Display
						.getDefault().getActiveShell(), externalAppSite
						.getExternalApp().getProjectTitle(), projectDO
						.getPath(), projectDO.getTitle());
				if (dialog.open() != Window.OK) {
					return;
				}
				title = dialog.getTitle();
			} catch (Exception e) {
				handleTeamForgeError(e);
				return;
			}
		} else {
			if (!MessageDialog.openConfirm(Display.getDefault().getActiveShell(), TITLE,
					Messages.ChangeExternalAppTitleAction_1)) {
				return;
			}
		}
		// Each selected ExternalAppSite is updated in turn; the first failure jumps to the catch,
		// so the parents collected so far are not refreshed.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				try {
					for (Iterator iter = fSelection.iterator(); iter.hasNext();) {
						Object object = iter.next();
						if (object instanceof ExternalAppSite) {
							ExternalAppSite externalAppSite = (ExternalAppSite) object;
							setTitle(externalAppSite);
						}
					}
					// Refresh each parent's model first, then its node in the site view.
					for (IGalroToSite parent : parents) {
						parent.refresh();
						GalroToSiteView.getView().refresh(parent);
					}
				} catch (Exception e) {
					handleCcfMasterError(e);
				}
			}
		});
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

	// Change the project title
	private void setTitle(ExternalAppSite externalAppSite) throws Exception {
		// Re-reads the app by id from the master, so the update is built on a freshly fetched copy
		// and not on the site's cached one.
		ExternalApp externalApp = externalAppSite.getCcfMasterClient()
				.getExternalApp(externalAppSite.getExternalApp().getId());
		// With no dialog title, because several items were selected, the title comes from the
		// TeamForge project at the app's path.
		if (title == null) {
			soapClient = getSoapClient(externalAppSite);
			projectDO = soapClient
					.getProjectByPath(externalApp.getProjectPath());
			externalApp.setProjectTitle(projectDO.getTitle());
		} else {
			externalApp.setProjectTitle(title);
		}
		// The master returns the updated app, which replaces the site's copy so the view shows the
		// new title.
		externalApp = externalAppSite.getCcfMasterClient().updateExternalApp(
				externalApp);
		externalAppSite.setExternalApp(externalApp);
		if (!parents.contains(externalAppSite.getParent())) {
			parents.add(externalAppSite.getParent());
		}
	}

	/**
	 * Builds the client from the first site it receives; later calls in the same run return that
	 * client whatever site is passed.
	 */
	private TFSoapClient getSoapClient(ExternalAppSite externalAppSite)
			throws Exception {
		if (soapClient == null) {
			soapClient = TeamForgeCcfParticipant.getTFSoapClient(
					externalAppSite.getCcfMasterClient(), externalAppSite);
		}
		return soapClient;
	}

	/**
	 * Logs the error and shows its message in a plain error dialog; used for failures while
	 * reading TeamForge or running the dialog.
	 */
	private void handleTeamForgeError(Exception e) {
		Activator.handleError(e);
		MessageDialog.openError(Display.getDefault().getActiveShell(), TITLE,
				e.getMessage());
	}
	
	/**
	 * Logs the error and shows it in a BrowserErrorDialog; used for failures while updating apps
	 * on the master.
	 */
	private void handleCcfMasterError(Exception e) {
		Activator.handleError(e);
		BrowserErrorDialog dialog = new BrowserErrorDialog(Display.getDefault().getActiveShell(), TITLE, e);
		dialog.open();
	}
}
