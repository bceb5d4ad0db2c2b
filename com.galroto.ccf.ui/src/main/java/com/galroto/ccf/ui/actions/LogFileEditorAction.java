/*
 * Opens a CCF log file in the default text editor. It fetches the full contents from the server
 * page by page, writes them to a read-only local copy and opens that copy. The log comes from the
 * site given at construction or from each LogFileSite in the selection. The page size is read from
 * the pref_max_lines preference once, in the constructor.
 */
package com.galroto.ccf.ui.actions;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.LogFileSite;
import com.galroto.ccf.ui.LogsSite;

import java.io.File;
import java.util.Iterator;

import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.actions.ActionDelegate;
import org.eclipse.ui.ide.FileStoreEditorInput;

public class LogFileEditorAction extends ActionDelegate {

	private IStructuredSelection fSelection;
	
	private LogFileSite logFileSite;
	
	/**
	 * Lines requested per page; a page that returns fewer lines than this ends the fetch loop.
	 */
	private int maxLines;
	
	public LogFileEditorAction() {
		this.maxLines = Activator.getDefault().getPreferenceStore().getInt("pref_max_lines"); //$NON-NLS-1$
	}

	/**
	 * @param logFileSite
	 */
	public LogFileEditorAction(LogFileSite logFileSite) {
		this.maxLines = Activator.getDefault().getPreferenceStore().getInt("pref_max_lines"); //$NON-NLS-1$
		this.logFileSite = logFileSite;
	}

	/*
	 * @see ActionDelegate#run(IAction)
	 */
	public void run(IAction action) {
		if (this.logFileSite != null) {
			this.openLog(this.logFileSite);
		} else {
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

	private void openLog(final LogFileSite logFileSite) {
		// Fetching and file work run under a busy cursor on the calling thread; the log site's
		// parent is cast to LogsSite for the client, host, landscape and direction.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			public void run() {
				CcfMasterClient ccfMasterClient = 
					((LogsSite)logFileSite.getParent()).getCcfMasterClient();
				try {
					StringBuffer logBuffer = new StringBuffer();
					int pageLineCount = maxLines;
					int firstLine = 0;
					while (pageLineCount == maxLines) {
						String logFileContents = ccfMasterClient.getLogFileContents(
								logFileSite.getLogFile(), firstLine, maxLines);
						if (logFileContents != null && logFileContents.length() > 0) {
							// Lines are counted only to detect a short page; the raw text, line
							// breaks included, is what gets appended.
							String[] logFileLines = logFileContents.split("\r\n|\r|\n"); //$NON-NLS-1$
							pageLineCount = logFileLines.length;
							logBuffer.append(logFileContents);
							firstLine += maxLines;
						} else {
							break;
						}
					}
					
					// The temp file only reserves a name. It is moved into a directory under the
					// temp directory named from host, landscape plug id and direction, so logs of
					// the same name from different sources get separate copies.
					File tempLogFile = File.createTempFile(logFileSite.getLogFile().getName(), ".log"); //$NON-NLS-1$
					tempLogFile.deleteOnExit();
					LogsSite parentSite = (LogsSite)logFileSite.getParent();
					File tempLogDirectory = new File(tempLogFile.getParent(), parentSite.getHost() +
							"_" + parentSite.getLandscape().getPlugId() + "_" + //$NON-NLS-1$ //$NON-NLS-2$
							parentSite.getDirection().toString());
					if (!tempLogDirectory.exists()) {
						tempLogDirectory.mkdir();
					}
					File logFile = new File(tempLogDirectory, logFileSite.getLogFile().getName());
					// The previous local copy, which was left read-only, is made writable and
					// removed before the move, as some platforms delete no read-only file.
					if (logFile.exists()) {
						logFile.setWritable(true);
						logFile.delete();
					}
					tempLogFile.renameTo(logFile);
					
					// Contents are written after the move, and then the copy is marked read-only.
					Activator.writeFile(logFile, logBuffer.toString());
			    	logFile.setReadOnly();
					// Inputs compare equal by URI, so opening the same log again matches the
					// editor already open on that file instead of adding a second one.
					IEditorInput input = new FileStoreEditorInput(EFS.getLocalFileSystem().getStore(logFile.toURI())) {
						@Override
						public boolean equals(Object o) {
							if (o instanceof FileStoreEditorInput) {
								return ((FileStoreEditorInput)o).getURI().equals(getURI());
							}
							return super.equals(o);
						}
					};
					IWorkbenchPage page =
						Activator.getDefault().getWorkbench().getActiveWorkbenchWindow().getActivePage();
					page.openEditor(input, "org.eclipse.ui.DefaultTextEditor"); //$NON-NLS-1$
				} catch (Exception e) {
					com.galroto.desktop.Activator.handleError(e);
				} 
			}
		});	
	}

}
