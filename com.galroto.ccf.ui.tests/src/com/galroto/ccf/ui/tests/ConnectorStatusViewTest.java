/*
 * Tests ConnectorStatusView as opened by CcfCoreStatusAction. Each test object gets its own master
 * URL and client; setUp creates participants TF1 and JIRA, a landscape, and one core status per
 * direction through core, then stops the forward core and starts the reverse one. Tests open the
 * view with open(site), find a direction's Group by its title, wait through waitForStatus until
 * the group's status text shows a state, press its buttons, and compare with the states the master
 * reports through state. tearDown hides the view when one is open, so the next test opens a new
 * one.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.runtime.jobs.IJobChangeEvent;
import org.eclipse.core.runtime.jobs.IJobChangeListener;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.jobs.JobChangeAdapter;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.CcfCoreStatusAction;
import com.galroto.ccf.ui.views.ConnectorStatusView;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

/**
 * J8: the Connector Status view opened by the landscape's "Connector Status" action shows the core
 * states the master reports; Start and Stop change them (superusers only).
 */
public class ConnectorStatusViewTest {

    /**
     * nanoTime keeps the master URL distinct for each test object; the client is made without user
     * or password.
     */
    private final String url = "http://status-" + System.nanoTime() + ".test/master"; //$NON-NLS-1$ //$NON-NLS-2$
    private final CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    private CcfCoreStatus forward;
    private CcfCoreStatus reverse;

    /** A landscape "TF1 => JIRA" whose forward core is stopped and whose reverse core runs. */
    @Before
    public void setUp() throws Exception {
        Landscape landscape = new Landscape();
        landscape.setName("Status"); //$NON-NLS-1$
        landscape.setTeamForge(client.createParticipant(participant("TF1", "TF"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(client.createParticipant(participant("JIRA", "GENERIC"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape = client.createLandscape(landscape);
        forward = core(landscape, Directions.FORWARD);
        reverse = core(landscape, Directions.REVERSE);
        // The forward core is stopped and the reverse one started, so the two groups begin in
        // different, known states.
        client.stopCcfCore(forward);
        client.startCcfCore(reverse);
    }

    @After
    public void tearDown() {
        // getView returns null when no view is open, so hideView is only called on a view that
        // exists.
        if (ConnectorStatusView.getView() != null) {
            page.hideView(ConnectorStatusView.getView());
        }
    }

    @Test
    public void startsAndStopsTheCores() throws Exception {
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(url);
        open(site);
        // Group titles name the source participant, then " => ", then the target, in the
        // direction's order.
        Group forwardGroup = group("TF1 => JIRA"); //$NON-NLS-1$
        Group reverseGroup = group("JIRA => TF1"); //$NON-NLS-1$
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        waitForStatus(reverseGroup, "STARTED"); //$NON-NLS-1$
        // For the stopped forward core only CcfCoreStatusDialog_4 is enabled, and for the running
        // reverse core only CcfCoreStatusDialog_9; the presses below show _4 starts a core and _9
        // stops one.
        assertTrue(button(forwardGroup, Messages.CcfCoreStatusDialog_4).isEnabled());
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_5).isEnabled());
        assertFalse(button(reverseGroup, Messages.CcfCoreStatusDialog_8).isEnabled());
        assertTrue(button(reverseGroup, Messages.CcfCoreStatusDialog_9).isEnabled());

        press(button(forwardGroup, Messages.CcfCoreStatusDialog_4));
        waitForStatus(forwardGroup, "STARTED"); //$NON-NLS-1$
        assertEquals(CoreState.STARTED, state(Directions.FORWARD));
        press(button(reverseGroup, Messages.CcfCoreStatusDialog_9));
        waitForStatus(reverseGroup, "STOPPED"); //$NON-NLS-1$
        assertEquals(CoreState.STOPPED, state(Directions.REVERSE));

        // The toolbar's Refresh shows a change made elsewhere.
        client.stopCcfCore(forward);
        refreshAction().run();
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
    }

    @Test
    public void aConnectorUserWhoIsNoSuperuserGetsNoStartOrStop() throws Exception {
        SourceForgeSite teamForge = new SourceForgeSite();
        teamForge.setSiteUrl("http://tf.status.test"); //$NON-NLS-1$
        teamForge.setUser("user"); //$NON-NLS-1$
        teamForge.setPassword("pw"); //$NON-NLS-1$
        ProjectDO project = new ProjectDO();
        project.setId("proj1001"); //$NON-NLS-1$
        PluggableComponentRow component = new PluggableComponentRow();
        component.setName("Connector"); //$NON-NLS-1$
        component.setBaseurl(url);
        LinkPluggableComponentRow link = new LinkPluggableComponentRow();
        link.setProjIntegratedAppId("pia1001"); //$NON-NLS-1$
        // The view is reached through a CcfConnectorSite built on a project site and a pluggable
        // component whose base URL is this master, instead of through a landscape site.
        CcfConnectorSite site = new CcfConnectorSite(component, link, new ProjectSite(teamForge, project));
        open(site);
        Group forwardGroup = group("TF1 => JIRA"); //$NON-NLS-1$
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        // Here the buttons are hidden, not just disabled.
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_4).getVisible());
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_5).getVisible());
        assertFalse(button(group("JIRA => TF1"), Messages.CcfCoreStatusDialog_9).getVisible()); //$NON-NLS-1$
    }

    /** A view opened again for the landscape shown before offers Start and Stop only after a refresh. */
    @Test
    public void aReopenedViewOffersNoCommandBeforeItsStatuses() throws Exception {
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(url);
        open(site);
        waitForStatus(group("TF1 => JIRA"), "STOPPED"); //$NON-NLS-1$ //$NON-NLS-2$
        page.hideView(ConnectorStatusView.getView());
        // The view is shown again by ID with no site passed, so it reopens on the landscape shown
        // before.
        page.showView(ConnectorStatusView.ID);
        // The reopened view titles the forward group with the U+21D2 arrow, so it is looked up by
        // that title, while the reverse group is still found with "=>".
        Group forwardGroup = group("TF1 \u21D2 JIRA"); //$NON-NLS-1$
        // Before a refresh the reopened view has no statuses, so Start and Stop are disabled.
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_4).isEnabled());
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_5).isEnabled());
        assertFalse(button(group("JIRA => TF1"), Messages.CcfCoreStatusDialog_9).isEnabled()); //$NON-NLS-1$

        // After the refresh the Start button is both enabled and visible.
        refreshAction().run();
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        assertTrue(button(forwardGroup, Messages.CcfCoreStatusDialog_4).isEnabled());
        assertTrue(button(forwardGroup, Messages.CcfCoreStatusDialog_4).getVisible());
    }

    /**
     * A start that fails is reported with its own error although a refresh ran while its report
     * waited for the display.
     */
    @Test
    public void aFailedStartIsReportedAlthoughARefreshRanMeanwhile() throws Throwable {
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(url);
        open(site);
        Group forwardGroup = group("TF1 => JIRA"); //$NON-NLS-1$
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        // The master still reports the cores but no longer has their directions: Start fails.
        MasterData data = new MasterData();
        data.getCcfCoreStatuses().addAll(Arrays.asList(client.getCcfCoreStatuses()));
        SiteTestSupport.writeMaster(url, data);
        UiTestSupport ui = new UiTestSupport();
        // A one-element array so the handler lambda can store the dialog text.
        String[] message = new String[1];
        // The handler for the dialog identified by Messages.ConnectorStatusView_4 records its
        // first Text, then presses OK.
        ui.answer(Messages.ConnectorStatusView_4, shell -> {
            message[0] = find(shell, Text.class).get(0).getText();
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        List<String> done = new CopyOnWriteArrayList<String>();
        // Records the names of finished jobs; the CopyOnWriteArrayList is needed because done runs
        // on job threads while the test thread reads the list.
        IJobChangeListener listener = new JobChangeAdapter() {
            public void done(IJobChangeEvent event) {
                done.add(event.getJob().getName());
            }
        };
        Job.getJobManager().addJobChangeListener(listener);
        try {
            // The display is kept busy until both jobs are done and wait for it.
            press(button(forwardGroup, Messages.CcfCoreStatusDialog_4));
            // Waits up to 100 times 100 ms for the job named Messages.ConnectorStatusView_0 to
            // finish; the extra half second lets the failure's report queue before the refresh
            // runs.
            for (int i = 0; i < 100 && !done.contains(Messages.ConnectorStatusView_0); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            ConnectorStatusView.getView().refresh();
            // Then waits the same way for the job named Messages.ConnectorStatusView_4.
            for (int i = 0; i < 100 && !done.contains(Messages.ConnectorStatusView_4); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
        } finally {
            // finally removes the listener, so it never outlives the test even when a wait fails.
            Job.getJobManager().removeJobChangeListener(listener);
        }
        // waitFor lets the queued report open and be answered, and the message must name the
        // start's own error, not one from the refresh.
        waitFor(() -> message[0] != null);
        ui.check();
        assertTrue(message[0], message[0].contains("does not exist")); //$NON-NLS-1$
    }

    // ---- helpers ----

    private CcfCoreStatus core(Landscape landscape, Directions kind) throws Exception {
        // The status only carries the direction created on the master; the start and stop calls in
        // setUp use it to address that direction's core.
        Direction direction = new Direction();
        direction.setLandscape(landscape);
        direction.setDirections(kind);
        CcfCoreStatus status = new CcfCoreStatus();
        status.setDirection(client.createDirection(direction));
        return status;
    }

    /**
     * Returns the current state of the first core whose direction has this kind, or null when the
     * master reports none.
     */
    private CoreState state(Directions kind) throws Exception {
        for (CcfCoreStatus status : client.getCcfCoreStatuses()) {
            if (status.getDirection().getDirections().equals(kind)) {
                return status.getCurrentStatus();
            }
        }
        return null;
    }

    /** Runs the registered "Connector Status" action on a landscape node. */
    private static void open(ILandscapeSite site) {
        CcfCoreStatusAction action = new CcfCoreStatusAction();
        // The action takes its site from the selection, which must be set before run.
        action.selectionChanged(null, new StructuredSelection(site));
        action.run(null);
    }

    private static IAction refreshAction() {
        IContributionItem[] items = ConnectorStatusView.getView().getViewSite().getActionBars()
                .getToolBarManager().getItems();
        // The Refresh action is taken to be the first item of the view's toolbar.
        return ((ActionContributionItem) items[0]).getAction();
    }

    private static Group group(String title) {
        // Searches every Group under the workbench window's shell and fails with the title when
        // none matches.
        for (Group group : find(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), Group.class)) {
            if (title.equals(group.getText())) {
                return group;
            }
        }
        throw new AssertionError(title);
    }

    /** Runs the event loop until the group's status text reads the state. */
    private static void waitForStatus(Group group, String state) {
        // The first Text in a direction's group holds its status.
        Text text = find(group, Text.class).get(0);
        waitFor(() -> state.equals(text.getText()));
    }
}
