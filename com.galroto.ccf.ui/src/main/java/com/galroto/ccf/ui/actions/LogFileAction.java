/*
 * Shows CCF log files in the platform console view, either the single log site given at
 * construction or every LogFileSite in the current selection. Each log's CcfConsole is registered
 * with the console manager the first time it is shown; on later runs it is cleared and refreshed.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.ui.LogFileSite;
import com.galroto.ccf.ui.console.CcfConsole;

import java.util.Iterator;

import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleManager;

public class LogFileAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
	/**
	 * When set, run opens this log and ignores the selection.
	 */
	private LogFileSite logFileSite;
	
	public LogFileAction() {
	}

	/**
	 * @param logFileSite
	 */
	public LogFileAction(LogFileSite logFileSite) {
		this.logFileSite = logFileSite;
	}

	/*
	 * @see ActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (this.logFileSite != null) {
			this.openLog(this.logFileSite);
		} else {
			// Without a fixed site, entries in the selection that are not log sites are skipped.
			for (Iterator iter = this.fSelection.iterator(); iter.hasNext();) {
				Object object = iter.next();
				if (object instanceof LogFileSite) {
					LogFileSite logFileSite = (LogFileSite) object;
					this.openLog(logFileSite);
				}
			}
		}
	}

	/*
	 * @see IActionDelegate#selectionChanged(IAction, ISelection)
	 */
	public void selectionChanged(IAction action, ISelection sel) {
		if (sel instanceof IStructuredSelection) {
			this.fSelection = (IStructuredSelection) sel;
		}
	}

	// ------------------------------------------------------
	// Private API

	private void openLog(LogFileSite logFileSite) {
		final CcfConsole console = CcfConsole.getConsole(logFileSite);
		if (console != null) {
			IConsoleManager manager = ConsolePlugin.getDefault()
					.getConsoleManager();
			// The console counts as registered only if this same instance is in the manager's
			// list, compared by identity.
			IConsole[] existing = manager.getConsoles();
			boolean exists = false;
			for (int i = 0; i < existing.length; i++) {
				if (console == existing[i])
					exists = true;
			}
			if (!exists)
				manager.addConsoles(new IConsole[] { console });
			manager.showConsoleView(console);
			// An already registered console is emptied now and refilled by refresh later on the UI
			// thread, after the view has been brought to front.
			if (exists) {
				console.clearConsole();
				Display.getDefault().asyncExec(new Runnable() {
					public void run() {
						console.refresh();
					}
				});
			}
		}
	}

}
