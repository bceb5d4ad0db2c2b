/*
 * Creates through CcfMasterClient a landscape with two participants, one external app, mapping 1
 * with forward and reverse directions and mapping 2 with one forward direction. It then builds
 * site objects for them directly, or finds them in the GalroToSiteView tree, and runs the delete,
 * pause, resume, identity-mapping and title actions on those sites. Results are always checked by
 * reading the master again through the same client, not from the site objects alone. Confirmation
 * dialogs are answered through `support.answer` before the action that opens them. tearDown calls
 * `support.finish`.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.landscapeConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participantConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.enabled;
import static com.galroto.ccf.ui.tests.UiTestSupport.node;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.ui.IWorkbenchCommandConstants;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.handlers.IHandlerService;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSiteWithEditableFieldMappings;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.IRepositoryMappingVisibilityChecker;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.ChangeExternalAppTitleAction;
import com.galroto.ccf.ui.actions.DeleteIdentityMappingsAction;
import com.galroto.ccf.ui.actions.DeleteRepositoryMappingAction;
import com.galroto.ccf.ui.actions.PauseSynchronizationAction;
import com.galroto.ccf.ui.actions.ResumeSynchronizationAction;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

/**
 * Repository mapping jobs on the site tree: delete mappings and directions (J14), pause (J15) and
 * resume (J16) synchronization, delete identity mappings (J18) and change an app's title (J19).
 * The master holds one app with mapping 1 (forward and reverse direction) and mapping 2 (one
 * forward direction, "other"), all running.
 */
public class MappingOperationsTest {

    /**
     * nanoTime gives each instance its own master, so data from one test is not seen by another.
     */
    private final String url = "http://mapping-ops-" + System.nanoTime() + ".test/master"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * The same client creates the fixtures and reads back the results of every action.
     */
    private final CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
    private final IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
    /**
     * The landscape as returned by the master, so the app and the config helpers refer to the
     * stored one.
     */
    private Landscape landscape;
    private ExternalApp app;
    private RepositoryMapping mapping1;
    /**
     * Directions of mapping 1; `other` is the only direction of mapping 2.
     */
    private RepositoryMappingDirection forward;
    private RepositoryMappingDirection reverse;
    private RepositoryMappingDirection other;
    private CcfLandscapeSite landscapeSite;
    private ExternalAppSite appSite;
    private RepositoryMappingSite mapping1Site;
    private RepositoryMappingSite mapping2Site;
    /**
     * Answers the dialogs the actions open; its finish() runs in tearDown.
     */
    private final SiteTestSupport support = new SiteTestSupport();

    @Before
    public void setUp() throws Exception {
        landscape = new Landscape();
        landscape.setName("Landscape"); //$NON-NLS-1$
        // The participants are created on the master first, and the landscape then holds the
        // copies the master returns.
        landscape.setTeamForge(client.createParticipant(participant("TF1", "TF"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(client.createParticipant(participant("JIRA", "GENERIC"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape = client.createLandscape(landscape);
        app = new ExternalApp();
        app.setLandscape(landscape);
        app.setLinkId("proj1001"); //$NON-NLS-1$
        app.setProjectPath("projects.a"); //$NON-NLS-1$
        app.setProjectTitle("Old title"); //$NON-NLS-1$
        // The returned app replaces the local one; its id is used later to read the title back.
        app = client.createExternalApp(app);
        mapping1 = mapping("pf1001", "JIRA-1"); //$NON-NLS-1$ //$NON-NLS-2$
        RepositoryMapping mapping2 = mapping("pf1002", "JIRA-2"); //$NON-NLS-1$ //$NON-NLS-2$
        // All three directions are created running, so pause can act on any of them.
        forward = client.createRepositoryMappingDirection(runningDirection(mapping1, Directions.FORWARD));
        reverse = client.createRepositoryMappingDirection(runningDirection(mapping1, Directions.REVERSE));
        other = client.createRepositoryMappingDirection(runningDirection(mapping2, Directions.FORWARD));
        // The view is opened so the site tree exists while actions run.
        page.showView(GalroToSiteView.ID);
        landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(url);
        // Sites are built directly under an editable-field-mappings site with index 0, and the two
        // mapping sites get indexes 0 and 1.
        appSite = new ExternalAppSite(new CcfRepositoryMappingsSiteWithEditableFieldMappings(landscapeSite, 0), 0, app);
        mapping1Site = new RepositoryMappingSite(mapping1, appSite, 0);
        mapping2Site = new RepositoryMappingSite(mapping2, appSite, 1);
    }

    @After
    public void tearDown() throws Throwable {
        support.finish();
    }

    /** J14 from the context menu: a direction alone, then a whole mapping with its direction. */
    @Test
    public void deletesADirectionAndAWholeMapping() throws Exception {
        // OK is queued for the confirmation dialog the delete action opens.
        support.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        // Deleting a direction alone removes only that direction; mapping 1 keeps its reverse
        // direction.
        assertTrue(run(new DeleteRepositoryMappingAction(), directionSite(forward, mapping1Site)));
        assertNull(client.getRepositoryMappingDirection(forward.getId()));
        assertNotNull(client.getRepositoryMappingDirection(reverse.getId()));

        support.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        // Deleting mapping 2 leaves the app with one mapping, and its only direction goes with it.
        assertTrue(run(new DeleteRepositoryMappingAction(), mapping2Site));
        assertEquals(1, client.getRepositoryMappings(app).length);
        assertNull(client.getRepositoryMappingDirection(other.getId()));
    }

    /** J14 through the host: a direction selected in the sites tree, deleted with the Delete key. */
    @Test
    public void theDeleteKeyDeletesTheDirectionSelectedInTheTree() throws Exception {
        // A unique stored-site name so the tree root can be found among other stored sites.
        String name = "Mapping operations " + System.nanoTime(); //$NON-NLS-1$
        support.storeSite(name, url);
        GalroToSiteView view = (GalroToSiteView) page.showView(GalroToSiteView.ID);
        // Refresh so the newly stored site appears as a root.
        view.refresh();
        TreeViewer viewer = view.getTreeViewer();
        // Walks the tree down: landscape by name, the mappings node, the app, mapping 1 by id,
        // then its forward direction by id.
        Object root = node(viewer, null, o -> o instanceof CcfLandscapeSite && name.equals(((CcfLandscapeSite) o).getText()));
        Object mappings = node(viewer, root, o -> o instanceof CcfRepositoryMappingsSite);
        Object appNode = node(viewer, mappings, o -> o instanceof ExternalAppSite);
        Object mappingNode = node(viewer, appNode, o -> o instanceof RepositoryMappingSite
                && ((RepositoryMappingSite) o).getRepositoryMapping().getId() == mapping1.getId());
        Object directionNode = node(viewer, mappingNode, o -> o instanceof RepositoryMappingDirectionSite
                && ((RepositoryMappingDirectionSite) o).getRepositoryMappingDirection().getId() == forward.getId());
        // Selecting the node and activating the view makes the view's handler answer the Delete
        // command.
        viewer.setSelection(new StructuredSelection(directionNode), true);
        page.activate(view);
        support.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        // Runs the same command the Delete key runs, rather than calling the action.
        PlatformUI.getWorkbench().getService(IHandlerService.class)
                .executeCommand(IWorkbenchCommandConstants.EDIT_DELETE, null);
        assertNull(client.getRepositoryMappingDirection(forward.getId()));
        assertNotNull(client.getRepositoryMappingDirection(reverse.getId()));
    }

    /** J15 on a direction, then on its mapping, then on the app. */
    @Test
    public void pausesADirectionAMappingAndAnApp() throws Exception {
        RepositoryMappingDirectionSite forwardSite = directionSite(forward, mapping1Site);
        // Pausing cascades by level. After the direction, only forward is paused; after mapping 1,
        // reverse is paused too; after the app, `other` as well.
        assertTrue(run(new PauseSynchronizationAction(), forwardSite));
        assertTrue(forwardSite.isPaused());
        assertStatus(RepositoryMappingDirectionStatus.PAUSED, forward);
        assertStatus(RepositoryMappingDirectionStatus.RUNNING, reverse, other);
        assertTrue(run(new PauseSynchronizationAction(), mapping1Site));
        assertStatus(RepositoryMappingDirectionStatus.PAUSED, reverse);
        assertStatus(RepositoryMappingDirectionStatus.RUNNING, other);
        assertTrue(run(new PauseSynchronizationAction(), appSite));
        assertStatus(RepositoryMappingDirectionStatus.PAUSED, other);
    }

    /** J16 on a direction, then on its mapping, then on the app. */
    @Test
    public void resumesADirectionAMappingAndAnApp() throws Exception {
        // Every direction starts paused, so each resume step has something to change.
        for (RepositoryMappingDirection direction : Arrays.asList(forward, reverse, other)) {
            client.pauseSynchronization(direction);
        }
        RepositoryMappingDirectionSite forwardSite = directionSite(forward, mapping1Site);
        assertTrue(run(new ResumeSynchronizationAction(), forwardSite));
        assertFalse(forwardSite.isPaused());
        assertStatus(RepositoryMappingDirectionStatus.RUNNING, forward);
        assertStatus(RepositoryMappingDirectionStatus.PAUSED, reverse, other);
        assertTrue(run(new ResumeSynchronizationAction(), mapping1Site));
        assertStatus(RepositoryMappingDirectionStatus.RUNNING, reverse);
        assertStatus(RepositoryMappingDirectionStatus.PAUSED, other);
        assertTrue(run(new ResumeSynchronizationAction(), appSite));
        assertStatus(RepositoryMappingDirectionStatus.RUNNING, other);
    }

    /** Pause needs a running, resume a paused direction; hidden directions are neither offered nor touched. */
    @Test
    public void pauseAndResumeFollowTheStateAndSkipHiddenDirections() throws Exception {
        // Now `forward` is running and `other` is paused, so pause is offered only on forward and
        // resume only on other.
        client.pauseSynchronization(other);
        assertTrue(enabled(new PauseSynchronizationAction(), directionSite(forward, mapping1Site)));
        assertFalse(enabled(new ResumeSynchronizationAction(), directionSite(forward, mapping1Site)));
        assertFalse(enabled(new PauseSynchronizationAction(), directionSite(other, mapping2Site)));
        assertTrue(enabled(new ResumeSynchronizationAction(), directionSite(other, mapping2Site)));

        // A visibility checker hides the reverse direction of mapping 1 and the paused "other".
        Field field = Activator.class.getDeclaredField("visibilityCheckers"); //$NON-NLS-1$
        field.setAccessible(true);
        Object checkers = field.get(null);
        Set<Long> hidden = new HashSet<Long>(Arrays.asList(reverse.getId(), other.getId()));
        field.set(null, new IRepositoryMappingVisibilityChecker[] { d -> !hidden.contains(d.getId()) });
        try {
            // Hidden directions are not offered, even where their state would allow the action.
            assertFalse(enabled(new PauseSynchronizationAction(), directionSite(reverse, mapping1Site)));
            assertFalse(enabled(new ResumeSynchronizationAction(), directionSite(other, mapping2Site)));
            // Pausing mapping 1 pauses forward but leaves hidden reverse running.
            assertTrue(run(new PauseSynchronizationAction(), mapping1Site));
            assertStatus(RepositoryMappingDirectionStatus.PAUSED, forward);
            assertStatus(RepositoryMappingDirectionStatus.RUNNING, reverse);
            // Resuming the app resumes forward, which the step above paused; hidden `other` stays
            // paused.
            assertTrue(run(new ResumeSynchronizationAction(), appSite));
            assertStatus(RepositoryMappingDirectionStatus.RUNNING, forward);
            assertStatus(RepositoryMappingDirectionStatus.PAUSED, other);
        } finally {
            // Restored in finally because the field is static and every later test would see the
            // checker.
            field.set(null, checkers);
        }
    }

    /** J18: all identity mappings of the selected mapping go; those of other mappings stay. */
    @Test
    public void deletesTheIdentityMappingsOfTheSelectedMapping() throws Exception {
        // Two identity mappings on mapping 1 and one on mapping 2, so the counts after deletion
        // are 0 and 1.
        identityMapping(mapping1, "artf1"); //$NON-NLS-1$
        identityMapping(mapping1, "artf2"); //$NON-NLS-1$
        identityMapping(mapping2Site.getRepositoryMapping(), "artf3"); //$NON-NLS-1$
        // This confirmation is answered with Yes, not OK.
        support.answer(shell -> press(button(shell, IDialogConstants.YES_LABEL)));
        assertTrue(run(new DeleteIdentityMappingsAction(), mapping1Site));
        assertEquals(0, client.getIdentityMappings(mapping1).length);
        assertEquals(1, client.getIdentityMappings(mapping2Site.getRepositoryMapping()).length);
    }

    /** J19: the dialog offers the TeamForge project's title, which the master's app then carries. */
    @Test
    public void changesTheAppTitleToItsTeamForgeProjectTitle() throws Exception {
        // A TeamForge at its own unique URL, filled with SiteTestSupport.teamForge(), which the
        // test expects to have a project titled "Project A".
        String teamForgeUrl = "http://tf-" + System.nanoTime() + ".mapping-ops.test"; //$NON-NLS-1$ //$NON-NLS-2$
        SiteTestSupport.writeTeamForge(teamForgeUrl, SiteTestSupport.teamForge());
        // The TeamForge login the connector uses, as the landscape editor stores it.
        landscapeConfig(client, landscape, "ccf.landscape.tf.username", "connector"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(client, landscape, "ccf.landscape.tf.password", "pw"); //$NON-NLS-1$ //$NON-NLS-2$
        participantConfig(client, landscape.getTeamForge(), "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$

        // In the dialog, first the button labelled by ExternalAppProjectTitleDialog_3, then OK.
        support.answer(shell -> {
            press(button(shell, Messages.ExternalAppProjectTitleDialog_3));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        assertTrue(run(new ChangeExternalAppTitleAction(), appSite));
        // Both the master's app and the site's label carry the new title.
        assertEquals("Project A", client.getExternalApp(app.getId()).getProjectTitle()); //$NON-NLS-1$
        assertEquals("Project A", appSite.getText()); //$NON-NLS-1$
    }

    /** Connector users need the named TeamForge permissions; superusers need none. */
    @Test
    public void actionsNeedTheirPermissionsOnAConnectorSite() throws Exception {
        // A connector site whose component points at the test master; the third constructor
        // argument is null.
        PluggableComponentRow component = new PluggableComponentRow();
        component.setBaseurl(url);
        LinkPluggableComponentRow link = new LinkPluggableComponentRow();
        link.setProjIntegratedAppId("pia1001"); //$NON-NLS-1$
        CcfConnectorSite connector = new CcfConnectorSite(component, link, null);
        RepositoryMappingSite mappingSite = new RepositoryMappingSite(mapping1, connector, 0);
        RepositoryMappingDirectionSite directionSite = directionSite(forward, mappingSite);

        // With this list, deleting a direction and pausing a mapping are offered; deleting the
        // whole mapping and its identity mappings are not.
        connector.setPermissions(Arrays.asList("Reset Synchronization Status", "Pause Synchronization", //$NON-NLS-1$ //$NON-NLS-2$
                "Mapping Rules")); //$NON-NLS-1$
        assertTrue(enabled(new DeleteRepositoryMappingAction(), directionSite));
        assertFalse(enabled(new DeleteRepositoryMappingAction(), mappingSite));
        assertTrue(enabled(new PauseSynchronizationAction(), mappingSite));
        assertFalse(enabled(new DeleteIdentityMappingsAction(), mappingSite));

        // This list lacks "Pause Synchronization", so neither pause nor resume is offered.
        // Identity mapping deletion is offered, and whole-mapping delete is still not, even with
        // "Repository Mappings" present.
        connector.setPermissions(Arrays.asList("Repository Mappings", "Identity Mappings", //$NON-NLS-1$ //$NON-NLS-2$
                "Reset Synchronization Status", "Mapping Rules")); //$NON-NLS-1$ //$NON-NLS-2$
        assertFalse(enabled(new DeleteRepositoryMappingAction(), mappingSite));
        assertFalse(enabled(new PauseSynchronizationAction(), directionSite));
        assertFalse(enabled(new ResumeSynchronizationAction(), mappingSite));
        assertTrue(enabled(new DeleteIdentityMappingsAction(), mappingSite));

        // With no permission list but the superuser flag set, both whole-mapping delete and pause
        // are offered.
        connector.setPermissions(null);
        connector.setSuperUser(true);
        assertTrue(enabled(new DeleteRepositoryMappingAction(), mappingSite));
        assertTrue(enabled(new PauseSynchronizationAction(), directionSite));
    }

    // ---- helpers ----

    private RepositoryMapping mapping(String teamForgeId, String participantId) throws Exception {
        // The mapping is created on the master and the returned copy, with its id, is used from
        // then on.
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId(teamForgeId);
        mapping.setParticipantRepositoryId(participantId);
        return client.createRepositoryMapping(mapping);
    }

    /**
     * Only the mapping and the source artifact id are set before creation.
     */
    private void identityMapping(RepositoryMapping mapping, String artifactId) throws Exception {
        IdentityMapping identityMapping = new IdentityMapping();
        identityMapping.setRepositoryMapping(mapping);
        identityMapping.setSourceArtifactId(artifactId);
        client.createIdentityMapping(identityMapping);
    }

    private RepositoryMappingDirectionSite directionSite(RepositoryMappingDirection direction, RepositoryMappingSite parent)
            throws Exception {
        // The direction is read back from the master, so the site sees its current status, such as
        // a pause made earlier in the test; every direction site gets index 0.
        return new RepositoryMappingDirectionSite(client.getRepositoryMappingDirection(direction.getId()), parent, 0);
    }

    private void assertStatus(RepositoryMappingDirectionStatus status, RepositoryMappingDirection... directions)
            throws Exception {
        // Each direction is read from the master afresh, so the check does not rely on the
        // possibly outdated local copies.
        for (RepositoryMappingDirection direction : directions) {
            assertEquals(status, client.getRepositoryMappingDirection(direction.getId()).getStatus());
        }
    }
}
