/*
 * Shows the running state of a landscape's two synchronization cores, one per direction between
 * the TeamForge system and the participant system, and lets a super user start or stop each one. A
 * landscape site is set statically through setLandscapeSite, before or after the view exists, and
 * refresh() then schedules a background job that fetches statuses from the site's CCF master
 * client into forwardStatus and reverseStatus. The start and stop buttons schedule a job that runs
 * the command and then fetches again. Each job's done listener returns to the UI thread with
 * syncExec and either shows an error dialog or calls refreshDisplay. refreshDisplay maps the
 * stored statuses onto the text fields and buttons.
 */
package com.galroto.ccf.ui.views;

import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExecutedCommand;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.part.ViewPart;

/**
 * View showing and controlling the status of the CCF cores
 * 
 *
 */
public class ConnectorStatusView extends ViewPart
{
	/**
	 * The view ID
	 */
	public static final String ID = "com.galroto.ccf.ui.views.ConnectorStatusView"; //$NON-NLS-1$
	
	private CcfCoreStatus[] ccfCoreStatuses;
	/**
	 * Status of the core for each direction, picked out of the last fetch by getCcfCoreStatuses.
	 * Null means no status is known, and refreshDisplay then blanks the text and disables both
	 * buttons for that side. These fields are written by job threads and read on the UI thread.
	 */
	private CcfCoreStatus forwardStatus;
	private CcfCoreStatus reverseStatus;
	// GUI Components
	private Group forwardGroup;
	private Group reverseGroup;
	private Text forwardStatusText;
	private Button forwardStartButton;
	private Button forwardStopButton;
	private Text reverseStatusText;
	private Button reverseStartButton;
	private Button reverseStopButton;
	private Action refreshAction;

	// Session variables
	private static ILandscapeSite landscapeSite;
	/**
	 * Taken from landscapeSite when the site is set. Null keeps both groups hidden and the refresh
	 * action disabled. It is static like the site, so a view created later sees a landscape that
	 * was set earlier.
	 */
	private static Landscape landscape;
	/**
	 * The live view instance, set by the constructor and cleared by dispose. Job listeners test it
	 * for null before touching widgets, because a job can finish after the view has been closed.
	 */
	private static ConnectorStatusView view;

	/**
	 * Constructor
	 */
	public ConnectorStatusView()
	{
		super();
		view = this;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#createPartControl(org.eclipse.swt.widgets.Composite)
	 */
	public void createPartControl(Composite parent)
	{
		// The parent gets two columns so the forward and reverse groups sit side by side. Inside
		// each group, the label and the read-only text share the first row, and the button
		// composite spans both columns on the row below.
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		parent.setLayout(layout);
		parent.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
		forwardGroup = new Group(parent, SWT.NONE);
		GridLayout forwardLayout = new GridLayout();
		forwardLayout.numColumns = 2;
		forwardGroup.setLayout(forwardLayout);
		forwardGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		// Without a landscape the group titles stay empty until refresh() sets them.
		if (landscape != null)
			forwardGroup.setText(landscape.getTeamForge().getSystemId() + " \u21D2 " + landscape.getParticipant().getSystemId()); //$NON-NLS-1$
		
		Label forwardStatusLabel = new Label(forwardGroup, SWT.NONE);
		forwardStatusLabel.setText(Messages.CcfCoreStatusDialog_3);
		forwardStatusText = new Text(forwardGroup, SWT.READ_ONLY | SWT.BORDER);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumWidth = 200;
		forwardStatusText.setLayoutData(gd);
		Composite forwardButtonGroup = new Composite(forwardGroup, SWT.NONE);
		GridLayout forwardButtonLayout = new GridLayout();
		forwardButtonLayout.numColumns = 2;
		forwardButtonGroup.setLayout(forwardButtonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.horizontalSpan = 2;
		forwardButtonGroup.setLayoutData(gd);
		forwardStartButton = new Button(forwardButtonGroup, SWT.PUSH);
		forwardStartButton.setText(Messages.CcfCoreStatusDialog_4);
		forwardStopButton = new Button(forwardButtonGroup, SWT.PUSH);
		forwardStopButton.setText(Messages.CcfCoreStatusDialog_5);
		
		reverseGroup = new Group(parent, SWT.NONE);
		GridLayout reverseLayout = new GridLayout();
		reverseLayout.numColumns = 2;
		reverseGroup.setLayout(reverseLayout);
		reverseGroup.setLayoutData(new GridData(GridData.FILL_BOTH));
		if (landscape != null)
			reverseGroup.setText(landscape.getParticipant().getSystemId() + " => " + landscape.getTeamForge().getSystemId()); //$NON-NLS-1$
		
		Label reverseStatusLabel = new Label(reverseGroup, SWT.NONE);
		reverseStatusLabel.setText(Messages.CcfCoreStatusDialog_7);
		reverseStatusText = new Text(reverseGroup, SWT.READ_ONLY | SWT.BORDER);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.minimumWidth = 200;
		reverseStatusText.setLayoutData(gd);
		Composite reverseButtonGroup = new Composite(reverseGroup, SWT.NONE);
		GridLayout reverseButtonLayout = new GridLayout();
		reverseButtonLayout.numColumns = 2;
		reverseButtonGroup.setLayout(reverseButtonLayout);
		gd = new GridData(GridData.HORIZONTAL_ALIGN_CENTER);
		gd.horizontalSpan = 2;
		reverseButtonGroup.setLayoutData(gd);
		reverseStartButton = new Button(reverseButtonGroup, SWT.PUSH);
		reverseStartButton.setText(Messages.CcfCoreStatusDialog_8);
		reverseStopButton = new Button(reverseButtonGroup, SWT.PUSH);
		reverseStopButton.setText(Messages.CcfCoreStatusDialog_9);
		
		// One listener serves all four buttons. The source picks the command: either start button
		// gives START, and any other source gives STOP. It also picks the side: the forward
		// buttons give forwardStatus, and any other source gives reverseStatus. For example,
		// reverseStopButton gives STOP on reverseStatus. The chosen side's buttons are disabled at
		// once, so a second click cannot queue another job before the result comes back.
		SelectionListener selectionListener = new SelectionAdapter() {

			public void widgetSelected(SelectionEvent e) {
				CcfCoreStatus ccfCoreStatus = null;
				ExecutedCommand executedCommand = null;
				String jobName = null;
				
				// Get the jobname and executed command
				if ((e.getSource() == forwardStartButton) ||
					(e.getSource() == reverseStartButton))
				{
					executedCommand = ExecutedCommand.START;
					jobName = Messages.ConnectorStatusView_0;
				}
				else
				{
					executedCommand = ExecutedCommand.STOP;
					jobName = Messages.ConnectorStatusView_1;
				}
				
				// Disable the appropriate twin
				if ((e.getSource() == forwardStartButton) ||
					(e.getSource() == forwardStopButton))
				{
					forwardStartButton.setEnabled(false);
					forwardStopButton.setEnabled(false);
					ccfCoreStatus = forwardStatus;
				}
				else
				{
					reverseStartButton.setEnabled(false);
					reverseStopButton.setEnabled(false);
					ccfCoreStatus = reverseStatus;
				}
				
		        // Start or stop the core, then refresh the CCF core statuses
		        Job startStopJob = new StartStopJob(jobName, ccfCoreStatus, executedCommand);
		        // done runs on the job's thread, so every widget access goes through syncExec. On
		        // failure, both sides are blanked and disabled, and the error dialog opens even if
		        // the view is gone. On success, refreshDisplay re-enables the buttons from the
		        // freshly fetched statuses.
		        startStopJob.addJobChangeListener(new JobChangeAdapter()
		        {
		            public void done(IJobChangeEvent event)
		            {
		                final Exception exception = ((StartStopJob) event.getJob()).exception;
		                if (exception != null)
		                {
		                	Display.getDefault().syncExec(new Runnable() {
		                		public void run() {
		                			if (view != null)
		                			{
		                				// Disable our controls
		                				forwardStatusText.setText(""); //$NON-NLS-1$
		                				reverseStatusText.setText(""); //$NON-NLS-1$
		                				forwardStartButton.setEnabled(false);
		                				forwardStopButton.setEnabled(false);
		                				reverseStartButton.setEnabled(false);
		                				reverseStopButton.setEnabled(false);
		                			}
		                			
		                			BrowserErrorDialog dialog = new BrowserErrorDialog(
		                				Display.getDefault().getActiveShell(), Messages.ConnectorStatusView_4, exception);
		                			dialog.open();
		                		}
		                	});
		                }
		                else
		                {
		                	// Skips the UI round trip when the view is already closed. The second
		                	// check inside the runnable covers a close that happens while waiting
		                	// for the UI thread.
		                	if (view == null)
		                		return;
		                	
		                	Display.getDefault().syncExec(new Runnable() {
		                		public void run() {
		                			if (view != null)
	                					refreshDisplay();
		                		}
		                	});
		                }
		            }
		        });
		        
		        // Start job (it will run in the background)
		        startStopJob.setSystem(false);
		        // As a non-system job it appears in the progress UI. schedule returns at once, and
		        // the listener above takes over when run ends.
		        startStopJob.schedule();
			}
			
		};
		
		// Add our listeners
		forwardStartButton.addSelectionListener(selectionListener);
		forwardStopButton.addSelectionListener(selectionListener);
		reverseStartButton.addSelectionListener(selectionListener);
		reverseStopButton.addSelectionListener(selectionListener);
		// No statuses and no rights are known yet: the buttons stay off and hidden until
		// refreshDisplay() sets them.
		forwardStartButton.setEnabled(false);
		forwardStopButton.setEnabled(false);
		reverseStartButton.setEnabled(false);
		reverseStopButton.setEnabled(false);
		forwardStartButton.setVisible(false);
		forwardStopButton.setVisible(false);
		reverseStartButton.setVisible(false);
		reverseStopButton.setVisible(false);
		
		// Create the toolbar
		createToolbar();
		
		// Initially hide everything if we don't have a landscape
		if (landscape == null)
		{
			// refreshAction can be used here only because createToolbar ran just above. With no
			// landscape, the content description shows a message in place of the hidden groups.
			refreshAction.setEnabled(false);
			forwardGroup.setVisible(false);
			reverseGroup.setVisible(false);
			setContentDescription(Messages.ConnectorStatusView_5);
		}
	}
	
	/**
	 * Called once from createPartControl. It must run before anything touches refreshAction, which
	 * stays null until then.
	 */
	private void createToolbar()
	{
		// Get the toolbar manager
		IToolBarManager toolbarManager = getViewSite().getActionBars().getToolBarManager();
		
		// Create the refresh action and add to the toolbar manager
		refreshAction = new RefreshAction();
		toolbarManager.add(refreshAction);
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.ui.part.WorkbenchPart#setFocus()
	 */
	public void setFocus()
	{
		forwardStatusText.setFocus();
	}
	
    /* (non-Javadoc)
     * @see org.eclipse.ui.part.WorkbenchPart#dispose()
     */
    public void dispose()
    {
        // Clearing the static reference tells pending job listeners not to touch the disposed
        // widgets.
        view = null;
        
        super.dispose();
    }
	
	/**
	 * Resets the view for the current static landscape and starts a fresh fetch. The controls
	 * first show the ConnectorStatusView_6 message with all buttons disabled; the job's done
	 * listener then fills them in, or blanks them and opens the error dialog. With a null
	 * landscape only the groups are hidden, and the refresh action and content description keep
	 * their previous state. The widgets must already exist, so createPartControl has to have run.
	 */
	public void refresh()
	{
		//	 Set the visibility of our controls
		forwardGroup.setVisible(landscape != null);
		reverseGroup.setVisible(landscape != null);
		
		if (landscape != null)
		{
			// Enable the refresh action
			refreshAction.setEnabled(true);
			
			// Set our names
			forwardGroup.setText(landscape.getTeamForge().getSystemId() + " => " + landscape.getParticipant().getSystemId()); //$NON-NLS-1$
			reverseGroup.setText(landscape.getParticipant().getSystemId() + " => " + landscape.getTeamForge().getSystemId()); //$NON-NLS-1$
			setContentDescription(landscape.getName());
			
			// Fresh landscape, no data
			forwardStatusText.setText(Messages.ConnectorStatusView_6);
			reverseStatusText.setText(Messages.ConnectorStatusView_6);
			forwardStartButton.setEnabled(false);
			forwardStopButton.setEnabled(false);
			reverseStartButton.setEnabled(false);
			reverseStopButton.setEnabled(false);

	        // Get a refreshed list of CCF core statuses
	        Job refreshConnectorStatusJob = new RefreshConnectorStatusJob();
	        // Same completion handling as the start/stop job: an error dialog on failure and
	        // refreshDisplay on success, each done only after checking that the view still exists.
	        refreshConnectorStatusJob.addJobChangeListener(new JobChangeAdapter()
	        {
	            public void done(IJobChangeEvent event)
	            {
	                final Exception exception = ((RefreshConnectorStatusJob) event.getJob()).exception;
	                if (exception != null)
	                {
	                	Display.getDefault().syncExec(new Runnable() {
	                		public void run() {
	                			if (view != null)
	                			{
	                				// Disable our controls
	                				forwardStatusText.setText(""); //$NON-NLS-1$
	                				reverseStatusText.setText(""); //$NON-NLS-1$
	                				forwardStartButton.setEnabled(false);
	                				forwardStopButton.setEnabled(false);
	                				reverseStartButton.setEnabled(false);
	                				reverseStopButton.setEnabled(false);
	                			}
	                			
	                			BrowserErrorDialog dialog = new BrowserErrorDialog(
	                				Display.getDefault().getActiveShell(), Messages.ConnectorStatusView_4, exception);
	                			dialog.open();
	                		}
	                	});
	                }
	                else
	                {
	                	if (view == null)
	                		return;
	                	
	                	Display.getDefault().syncExec(new Runnable() {
	                		public void run() {
	                			if (view != null)
                					refreshDisplay();
	                		}
	                	});
	                }
	            }
	        });
	        
	        // Start job (it will run in the background)
	        refreshConnectorStatusJob.setSystem(false);
	        refreshConnectorStatusJob.schedule();
		}
	}
	
	//------------------------------------------------------------
	// View Management
	//------------------------------------------------------------
	public static ConnectorStatusView getView()
    {
	    return view;
    }
	
	// Landscape site to work on
	public static ILandscapeSite getLandscapeSite()
	{
		return landscapeSite;
	}
	
	/**
	 * The site is stored before its landscape is read, so if getLandscape throws, the new site is
	 * kept together with the previous landscape. An open view changes only when refresh() next
	 * runs.
	 */
	public static void setLandscapeSite(ILandscapeSite landscapeSite) throws Exception
	{
		ConnectorStatusView.landscapeSite = landscapeSite;
		landscape = landscapeSite.getLandscape();
	}
	
    //-----------------------------------------------------------
    // Jobs
    //-----------------------------------------------------------
	private void getCcfCoreStatuses() throws Exception
    {
		// Get the CCF core statuses from the CCF master client
		ccfCoreStatuses = landscapeSite.getCcfMasterClient().getCcfCoreStatuses();
		// A null result leaves forwardStatus and reverseStatus as they were, so the display keeps
		// the last known state. A direction missing from a result has no status.
		if (ccfCoreStatuses != null)
		{
			// The results are built in locals and assigned together after the loop, so an
			// exception thrown inside the loop leaves both fields at their old values. The
			// exception passes up to whichever job called this.
			CcfCoreStatus forward = null;
			CcfCoreStatus reverse = null;
			// Walk the statuses and set forward and reverse
			for (CcfCoreStatus ccfCoreStatus : ccfCoreStatuses)
			{
				// Each direction takes the last matching entry. For example, an array of forward
				// A, reverse B and forward C gives forward C and reverse B. Entries with any other
				// direction are ignored.
				if (ccfCoreStatus.getDirection().getDirections().equals(Directions.FORWARD))
					forward = ccfCoreStatus;
				else if (ccfCoreStatus.getDirection().getDirections().equals(Directions.REVERSE))
					reverse = ccfCoreStatus;
			}
			forwardStatus = forward;
			reverseStatus = reverse;
		}
    }
	
	/**
	 * Runs on the StartStopJob thread, and exceptions from the client pass up to that job. A
	 * command that is neither START nor STOP does nothing.
	 */
	private void executeCommand(CcfCoreStatus ccfCoreStatus, ExecutedCommand executedCommand) throws Exception
	{
		// Start or stop the core through the CCF master client
		if (executedCommand.equals(ExecutedCommand.START))
			landscapeSite.getCcfMasterClient().startCcfCore(ccfCoreStatus);
		else if (executedCommand.equals(ExecutedCommand.STOP))
			landscapeSite.getCcfMasterClient().stopCcfCore(ccfCoreStatus);
	}
	
	/**
	 * Must run on the UI thread, where it reads the fields the jobs wrote. The buttons follow the
	 * current state: STARTED or STARTING disables start, STOPPED or STOPPING disables stop, and
	 * any other state enables both. For example, STARTED leaves start off and stop on. Visibility
	 * follows isSuperUser, so without that right the buttons stay hidden whatever their enabled
	 * state.
	 */
	private void refreshDisplay()
	{
		// Set the display
		if (forwardStatus == null)
		{
			forwardStatusText.setText(""); //$NON-NLS-1$
			forwardStartButton.setEnabled(false);
			forwardStopButton.setEnabled(false);
		}
		else
		{
			forwardStatusText.setText(forwardStatus.getCurrentStatus().toString());
			forwardStartButton.setEnabled(!forwardStatus.getCurrentStatus().equals(CoreState.STARTED) && !forwardStatus.getCurrentStatus().equals(CoreState.STARTING));
			forwardStopButton.setEnabled(!forwardStatus.getCurrentStatus().equals(CoreState.STOPPED) && !forwardStatus.getCurrentStatus().equals(CoreState.STOPPING));
		}
		
		if (reverseStatus == null)
		{
			reverseStatusText.setText(""); //$NON-NLS-1$
			reverseStartButton.setEnabled(false);
			reverseStopButton.setEnabled(false);
		}
		else
		{
			reverseStatusText.setText(reverseStatus.getCurrentStatus().toString());
			reverseStartButton.setEnabled(!reverseStatus.getCurrentStatus().equals(CoreState.STARTED) && !reverseStatus.getCurrentStatus().equals(CoreState.STARTING));
			reverseStopButton.setEnabled(!reverseStatus.getCurrentStatus().equals(CoreState.STOPPED) && !reverseStatus.getCurrentStatus().equals(CoreState.STOPPING));
		}
		
		// If we do not have super user privileges, hide the buttons
		forwardStartButton.setVisible(landscapeSite.isSuperUser());
		forwardStopButton.setVisible(landscapeSite.isSuperUser());
		reverseStartButton.setVisible(landscapeSite.isSuperUser());
		reverseStopButton.setVisible(landscapeSite.isSuperUser());
	}
		
    /**
     * An inner class, so each run fills the enclosing view's status fields. It always returns
     * OK_STATUS; a failure travels only through exception, which the done listener in refresh()
     * checks.
     */
    class RefreshConnectorStatusJob extends Job
    {
        /**
         * Set to the thrown exception on failure. This job's done listener reads it to choose
         * between the error dialog and a normal refresh.
         */
        private Exception exception;

        public RefreshConnectorStatusJob()
        {
            super(Messages.ConnectorStatusView_4);
        }

        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {
            	// Cleared first so that a run which succeeds never reports an earlier failure.
            	exception = null;
                getCcfCoreStatuses();
            }
            catch (Exception e)
            {
            	exception = e;
            }
            finally
            {
            	monitor.done();
            }

            return Status.OK_STATUS;
        }
    }
        
    /**
     * Runs one start or stop command on the given status and then fetches fresh statuses. If the
     * job is cancelled after the command, the fetch is skipped and the listener redisplays the old
     * statuses. Like the refresh job, it always returns OK_STATUS and reports failure through
     * exception.
     */
    class StartStopJob extends Job
    {
    	private CcfCoreStatus ccfCoreStatus;
    	private ExecutedCommand executedCommand;
    	/**
    	 * Set to the thrown exception on failure, read by this job's done listener.
    	 */
    	private Exception exception;
    	
        public StartStopJob(String name, CcfCoreStatus ccfCoreStatus, ExecutedCommand executedCommand)
        {
            super(name);
            this.ccfCoreStatus = ccfCoreStatus;
            this.executedCommand = executedCommand;
        }

        protected IStatus run(IProgressMonitor monitor)
        {
            try
            {
            	exception = null;
            	
                // Execute the command
                executeCommand(ccfCoreStatus, executedCommand);
                
                // Only continue if not cancelled
                if (!monitor.isCanceled())
                {
                	// Refresh the CCF core statuses
                	getCcfCoreStatuses();
                }
            }
            catch (Exception e)
            {
            	exception = e;
            }
            finally
            {
            	monitor.done();
            }

            return Status.OK_STATUS;
        }
    }
    
	/**
	 * Toolbar button that calls refresh(). refresh() enables it once a landscape exists, and
	 * createPartControl disables it when there is none.
	 */
	class RefreshAction extends Action
	{
		public RefreshAction()
		{
			super();
			
			setImageDescriptor(Activator.getDefault().getImageDescriptor("refresh.gif")); //$NON-NLS-1$
			setToolTipText(Messages.ConnectorStatusView_12);
		}

		public void run()
		{
			refresh();
		}
	}
}
