package com.galroto.ccf.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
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
        landscape.setTeamForge(participant("TF1", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(participant("JIRA", "GENERIC")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape = client.createLandscape(landscape);
        forward = core(landscape, Directions.FORWARD);
        reverse = core(landscape, Directions.REVERSE);
        client.stopCcfCore(forward);
        client.startCcfCore(reverse);
    }

    @After
    public void tearDown() {
        if (ConnectorStatusView.getView() != null) {
            page.hideView(ConnectorStatusView.getView());
        }
    }

    @Test
    public void startsAndStopsTheCores() throws Exception {
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(url);
        open(site);
        Group forwardGroup = group("TF1 => JIRA"); //$NON-NLS-1$
        Group reverseGroup = group("JIRA => TF1"); //$NON-NLS-1$
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        waitForStatus(reverseGroup, "STARTED"); //$NON-NLS-1$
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
        CcfConnectorSite site = new CcfConnectorSite(component, link, new ProjectSite(teamForge, project));
        open(site);
        Group forwardGroup = group("TF1 => JIRA"); //$NON-NLS-1$
        waitForStatus(forwardGroup, "STOPPED"); //$NON-NLS-1$
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_4).getVisible());
        assertFalse(button(forwardGroup, Messages.CcfCoreStatusDialog_5).getVisible());
        assertFalse(button(group("JIRA => TF1"), Messages.CcfCoreStatusDialog_9).getVisible()); //$NON-NLS-1$
    }

    // ---- helpers ----

    private Participant participant(String systemId, String kind) throws Exception {
        Participant participant = new Participant();
        participant.setSystemId(systemId);
        participant.setSystemKind(kind);
        return client.createParticipant(participant);
    }

    private CcfCoreStatus core(Landscape landscape, Directions kind) throws Exception {
        Direction direction = new Direction();
        direction.setLandscape(landscape);
        direction.setDirections(kind);
        CcfCoreStatus status = new CcfCoreStatus();
        status.setDirection(client.createDirection(direction));
        return status;
    }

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
        action.selectionChanged(null, new StructuredSelection(site));
        action.run(null);
    }

    private static IAction refreshAction() {
        IContributionItem[] items = ConnectorStatusView.getView().getViewSite().getActionBars()
                .getToolBarManager().getItems();
        return ((ActionContributionItem) items[0]).getAction();
    }

    private static Group group(String title) {
        for (Control control : controls(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell())) {
            if (control instanceof Group && title.equals(((Group) control).getText())) {
                return (Group) control;
            }
        }
        throw new AssertionError(title);
    }

    private static Button button(Group group, String label) {
        for (Control control : controls(group)) {
            if (control instanceof Button && label.equals(((Button) control).getText())) {
                return (Button) control;
            }
        }
        throw new AssertionError(label);
    }

    private static List<Control> controls(Composite parent) {
        List<Control> result = new ArrayList<Control>();
        for (Control child : parent.getChildren()) {
            result.add(child);
            if (child instanceof Composite) {
                result.addAll(controls((Composite) child));
            }
        }
        return result;
    }

    private static void press(Button button) {
        assertTrue(button.isEnabled());
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Runs the event loop until the group's status text reads the state (at most 10 s). */
    private static void waitForStatus(Group group, String state) {
        Text text = (Text) controls(group).stream().filter(c -> c instanceof Text).findFirst().get();
        waitFor(() -> state.equals(text.getText()));
        assertEquals(state, text.getText());
    }

    static void waitFor(BooleanSupplier condition) {
        Display display = Display.getCurrent();
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
}
