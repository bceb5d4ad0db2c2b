/*
 * Tests migration of one project's repository mappings from a QC landscape site to other connector
 * sites, both through MigrateRepositoryMappingsAction and through a drop simulated in the sites
 * view. setUp builds the source master and registers it as a site. Each test then builds its own
 * target sites with master() and registers an answer for every dialog the migration will open. The
 * test then runs the action or calls dropAppOn, and finally checks what exists on the target and
 * the source.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participantConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.enabled;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.node;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.actions.MigrateRepositoryMappingsAction;
import com.galroto.ccf.ui.migration.MigrateRepositoryMappingsResultsDialog;
import com.galroto.ccf.ui.migration.MigrationWarningDialog;
import com.galroto.ccf.ui.tests.UiTestSupport.Answer;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

/**
 * J20 and J50: the repository mappings of a QC landscape's project, with an identity mapping and
 * a template-linked active field mapping, migrated to other connector sites (each its own
 * stand-in master, registered as the sites view registers them), by action and by drag and drop.
 */
public class MigrationTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own value. It is used in
     * URLs and site names: name("target") gives "target " followed by this value.
     */
    private final long run = System.nanoTime();
    /**
     * Every master's TeamForge participant gets teamForgeUrl. QC participants built with qcUrl
     * therefore match the source's URLs, and any other URL gives a mismatch.
     */
    private final String teamForgeUrl = "http://tf" + run + ".test"; //$NON-NLS-1$ //$NON-NLS-2$
    private final String qcUrl = "http://qc" + run + ".test"; //$NON-NLS-1$ //$NON-NLS-2$
    private final SiteTestSupport support = new SiteTestSupport();
    private GalroToSiteView view;
    private CcfMasterClient source;
    private RepositoryMapping mapping;
    private RepositoryMappingDirection forward;

    @Before
    public void setUp() throws Exception {
        // The sites view must be open because dropAppOn works through its tree viewer and drop
        // target.
        view = (GalroToSiteView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(GalroToSiteView.ID);
        source = master("source", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ExternalApp app = new ExternalApp();
        app.setProjectPath("projects.migration"); //$NON-NLS-1$
        app = source.createExternalApp(app);
        // The repository pair pf1001 and qc-defects comes from mapping(), which
        // anExistingMappingOnTheTargetStopsTheMigration repeats on its target.
        mapping = source.createRepositoryMapping(mapping(app));
        // Only the forward direction is kept, for later status checks and field mappings; no test
        // reads the reverse direction back.
        forward = direction(Directions.FORWARD, ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks);
        direction(Directions.REVERSE, ConflictResolutionPolicy.alwaysOverride);
        IdentityMapping identity = new IdentityMapping();
        identity.setRepositoryMapping(mapping);
        identity.setSourceArtifactId("artf1001"); //$NON-NLS-1$
        identity.setTargetArtifactId("42"); //$NON-NLS-1$
        source.createIdentityMapping(identity);
        // The forward direction gets a landscape-scope mapping named like the "Defaults" template
        // that master() adds to every site, plus a direction-scope "Own rules". The migration test
        // expects exactly one mapping on the migrated direction, named "Defaults".
        FieldMapping linked = source.createFieldMapping(
                fieldMapping("Defaults", FieldMappingKind.MAPPING_RULES, FieldMappingScope.LANDSCAPE, forward)); //$NON-NLS-1$
        source.createFieldMapping(fieldMapping("Own rules", FieldMappingKind.MAPPING_RULES, //$NON-NLS-1$
                FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, forward));
        // Only the landscape-scope mapping becomes active. forward is reassigned to the updated
        // direction, whose getId() the tests use later.
        forward.setActiveFieldMapping(linked);
        forward = source.updateRepositoryMappingDirection(forward);
    }

    @After
    public void tearDown() throws Throwable {
        // Runs after every test, including failed ones.
        support.finish();
    }

    /** J20: migrated by the action to a matching site, then reported as a success. */
    @Test
    public void migratesTheMappingsWithIdentityAndFieldMappingsByAction() throws Exception {
        // Same kind, participant URL and time zone as the source, so this site qualifies as a
        // target.
        CcfMasterClient target = master("target", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Answers are registered before the action runs: Finish for the wizard, and OK for the
        // "Success!" dialog, whose text is collected.
        support.answer(WizardDialog.class, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> success = support.answer("Success!", ok()); //$NON-NLS-1$

        assertTrue(run(new MigrateRepositoryMappingsAction(), appSite("source"))); //$NON-NLS-1$

        // The target site's name carries the run suffix, so only the prefix after the quote is
        // matched.
        assertTrue(success.toString(), success.toString().contains("successfully migrated to 'target")); //$NON-NLS-1$
        ExternalApp app = target.getExternalApps()[0];
        assertEquals("projects.migration", app.getProjectPath()); //$NON-NLS-1$
        RepositoryMapping migrated = target.getRepositoryMappings(app)[0];
        assertEquals("pf1001", migrated.getTeamForgeRepositoryId()); //$NON-NLS-1$
        assertEquals("artf1001", target.getIdentityMappings(migrated)[0].getSourceArtifactId()); //$NON-NLS-1$
        // Migration leaves the new forward direction PAUSED and also pauses the source's forward
        // direction, which the last assertion checks.
        RepositoryMappingDirection migratedForward = target.getRepositoryMappingDirections(migrated, Directions.FORWARD, true)[0];
        assertEquals(RepositoryMappingDirectionStatus.PAUSED, migratedForward.getStatus());
        // One field mapping reaches the target, although the source direction had two.
        assertEquals(1, target.getFieldMappings(migratedForward, true).length);
        assertEquals("Defaults", migratedForward.getActiveFieldMapping().getName()); //$NON-NLS-1$
        assertEquals(RepositoryMappingDirectionStatus.PAUSED, source.getRepositoryMappingDirection(forward.getId()).getStatus());
    }

    /**
     * J50: dropped on a site whose participant does not match; the user overrides the warning,
     * the target refuses the forward direction, and the migrated mapping is deleted again.
     */
    @Test
    public void aDropOnAnInvalidTargetWarnsAndAFailedMigrationOffersToDeleteWhatWasMigrated() throws Exception {
        // A GENERIC participant on a different URL: master() stores its URL under the jira key,
        // and the warning must report the URL mismatch.
        CcfMasterClient target = master("generic", "GENERIC", "http://generic" + run + ".test", "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        List<String> warning = support.answer(MigrationWarningDialog.class, shell -> {
            // Going ahead and then pressing the first button in the group titled "<generic site
            // name>:" picks that site as the target.
            press(button(shell, "I know what I am doing.  Go ahead and migrate to the Connector selected below")); //$NON-NLS-1$
            for (Group group : find(shell, Group.class)) {
                if (group.getText().equals(name("generic") + ":")) { //$NON-NLS-1$ //$NON-NLS-2$
                    press(find(group, Button.class).get(0));
                }
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        support.answer(WizardDialog.class, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> results = new ArrayList<String>();
        // Rows of CHECK-style tables get " checked=<state>" appended, so the assertion can see
        // that the mapping's row is checked before deletion is pressed.
        support.answer(MigrateRepositoryMappingsResultsDialog.class, shell -> {
            for (Table table : find(shell, Table.class)) {
                for (TableItem item : table.getItems()) {
                    results.add(item.getText() + ((table.getStyle() & SWT.CHECK) != 0 ? " checked=" + item.getChecked() : "")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            // Deleting the checked mapping removes what was migrated, which the final assertion of
            // no repository mappings on the target confirms.
            press(button(shell, "Delete Selected Mappings")); //$NON-NLS-1$
        });

        dropAppOn(name("generic")); //$NON-NLS-1$

        assertTrue(warning.toString(), warning.toString().contains("Participant URLs mismatch")); //$NON-NLS-1$
        // The target refuses the forward direction; the exact reason is taken from the results
        // table.
        assertTrue(results.toString(), results.toString().contains("only on the forward direction of a QC landscape")); //$NON-NLS-1$
        assertTrue(results.toString(), results.contains("pf1001 \u21d4 qc-defects checked=true")); //$NON-NLS-1$
        assertEquals(0, target.getRepositoryMappings().length);
    }

    /** J20 refused: the action is not offered for a ScrumWorks landscape's project. */
    @Test
    public void isNotOfferedForScrumWorksLandscapes() throws Exception {
        // The project exists on this site so appSite finds its node; the action must still be
        // disabled for it.
        CcfMasterClient swp = master("swp", "SWP", "http://swp" + run + ".test", "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        ExternalApp app = new ExternalApp();
        app.setProjectPath("projects.swp"); //$NON-NLS-1$
        swp.createExternalApp(app);
        assertFalse(enabled(new MigrateRepositoryMappingsAction(), appSite("swp"))); //$NON-NLS-1$
    }

    /** J50 refused: a drop on a site whose time zone does not match while another site matches. */
    @Test
    public void aDropOnAMismatchingSiteIsRefused() throws Exception {
        // The valid site differs from berlin only in its time zone, so the refusal is due to
        // berlin's zone alone.
        master("valid", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        CcfMasterClient berlin = master("berlin", "QC", qcUrl, "Europe/Berlin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The refusal comes as a dialog with this title; its text is collected and it is closed
        // with OK.
        List<String> error = support.answer("TeamForge Connector Migration", ok()); //$NON-NLS-1$

        dropAppOn(name("berlin")); //$NON-NLS-1$

        // The message names the full site name, such as "berlin <run>", and nothing may be created
        // on berlin.
        assertTrue(error.toString(), error.contains(name("berlin") //$NON-NLS-1$
                + " is not a compatible migration target for the selected external app.")); //$NON-NLS-1$
        assertEquals(0, berlin.getExternalApps().length);
    }

    /** J20 refused: the target already maps the same repositories for the project. */
    @Test
    public void anExistingMappingOnTheTargetStopsTheMigration() throws Exception {
        CcfMasterClient target = master("target", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ExternalApp app = new ExternalApp();
        app.setProjectPath("projects.migration"); //$NON-NLS-1$
        // The target already holds the same pf1001 to qc-defects mapping for the same project
        // path, so the migration must stop.
        target.createRepositoryMapping(mapping(target.createExternalApp(app)));
        support.answer(WizardDialog.class, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> errors = new ArrayList<String>();
        support.answer(MigrateRepositoryMappingsResultsDialog.class, shell -> {
            // Only the first table is read; its rows hold the error texts.
            for (TableItem item : find(shell, Table.class).get(0).getItems()) {
                errors.add(item.getText());
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        });

        assertTrue(run(new MigrateRepositoryMappingsAction(), appSite("source"))); //$NON-NLS-1$

        assertEquals("[A repository mapping between 'pf1001' and 'qc-defects' already exists on the target master instance.]", //$NON-NLS-1$
                errors.toString());
        assertEquals(1, target.getRepositoryMappings().length);
        // The target keeps its single mapping and the source's forward direction stays RUNNING,
        // unlike after a successful migration.
        assertEquals(RepositoryMappingDirectionStatus.RUNNING, source.getRepositoryMappingDirection(forward.getId()).getStatus());
    }

    /**
     * A stand-in master with a landscape of TeamForge and a participant of the kind, both in the
     * time zone, their URLs configured, and the landscape template "Defaults"; registered as a
     * connector site named {@link #name(String)}.
     */
    private CcfMasterClient master(String name, String kind, String participantUrl, String timezone) throws Exception {
        String url = "http://" + name + run + ".test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
        CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
        Landscape landscape = new Landscape();
        landscape.setName(name);
        // The TeamForge and kind participants share the given time zone; a differing zone is what
        // sets berlin apart from a matching site.
        landscape.setTeamForge(client.createParticipant(participant("TF", timezone))); //$NON-NLS-1$
        landscape.setParticipant(client.createParticipant(participant(kind, timezone)));
        landscape = client.createLandscape(landscape);
        participantConfig(client, landscape.getTeamForge(), "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
        // The key follows the kind: "QC" gives "ccf.participant.qc.url", "SWP" gives
        // "ccf.participant.swp.url", and "GENERIC" gives "ccf.participant.jira.url".
        participantConfig(client, landscape.getParticipant(), "ccf.participant." //$NON-NLS-1$
                + ("GENERIC".equals(kind) ? "jira" : kind.toLowerCase()) + ".url", participantUrl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A forward MAPPING_RULES landscape template named like the landscape-scope field mapping
        // that setUp makes active.
        FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
        template.setName("Defaults"); //$NON-NLS-1$
        template.setKind(FieldMappingKind.MAPPING_RULES);
        template.setDirection(Directions.FORWARD);
        template.setParent(landscape);
        client.createFieldMappingLandscapeTemplate(template);
        // The site is stored under name(name), the display text that appSite and dropAppOn look
        // up.
        support.storeSite(name(name), url);
        return client;
    }

    private String name(String name) {
        // For example, name("generic") gives "generic " followed by the run value.
        return name + " " + run; //$NON-NLS-1$
    }

    /**
     * systemId and systemKind both take the kind string, such as "QC" or "TF".
     */
    private static Participant participant(String kind, String timezone) {
        Participant participant = new Participant();
        participant.setSystemId(kind);
        participant.setSystemKind(kind);
        participant.setTimezone(timezone);
        participant.setPrefix("jira"); //$NON-NLS-1$
        return participant;
    }

    /**
     * The repository ids are fixed, so every call describes the same pair of repositories.
     */
    private static RepositoryMapping mapping(ExternalApp app) {
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId("pf1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("qc-defects"); //$NON-NLS-1$
        return mapping;
    }

    /**
     * Needs mapping to be set already, so setUp calls it only after creating the repository
     * mapping. The direction is created on the source master with the given conflict policy.
     */
    private RepositoryMappingDirection direction(Directions kind, ConflictResolutionPolicy policy) throws Exception {
        RepositoryMappingDirection direction = runningDirection(mapping, kind);
        direction.setConflictResolutionPolicy(policy);
        return source.createRepositoryMappingDirection(direction);
    }

    /** The project node of a registered site, built as the sites tree builds it. */
    private ExternalAppSite appSite(String name) {
        // The site's children are searched for the CcfRepositoryMappingsSite, and its first child
        // is taken as the project node. If there is none, the test fails with the site name.
        for (IGalroToSite mappings : SiteTestSupport.listed(name(name)).getChildren()) {
            if (mappings instanceof CcfRepositoryMappingsSite) {
                return (ExternalAppSite) mappings.getChildren()[0];
            }
        }
        throw new AssertionError(name);
    }

    /** Drags the source project node in the sites view and drops it on the named site. */
    private void dropAppOn(String targetName) throws Exception {
        // The refresh makes sites stored by master() after the view opened appear in the tree.
        view.refresh();
        TreeViewer viewer = view.getTreeViewer();
        // Landscape nodes are matched by type and by their display text, which includes the run
        // suffix.
        Object sourceRoot = node(viewer, null, o -> o instanceof CcfLandscapeSite && name("source").equals(((CcfLandscapeSite) o).getText())); //$NON-NLS-1$
        Object appNode = node(viewer, node(viewer, sourceRoot, o -> o instanceof CcfRepositoryMappingsSite),
                o -> o instanceof ExternalAppSite);
        // No drag takes place; the project node is only selected before the drop event is fired.
        viewer.setSelection(new StructuredSelection(appNode), true);
        Object targetRoot = node(viewer, null, o -> o instanceof CcfLandscapeSite && targetName.equals(((CcfLandscapeSite) o).getText()));
        // The tree keeps its DropTarget in its data under DND.DROP_TARGET_KEY.
        DropTarget dropTarget = (DropTarget) viewer.getTree().getData(DND.DROP_TARGET_KEY);
        // DNDEvent is not a public SWT class, so the event is built through its declared
        // constructor by reflection.
        Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, //$NON-NLS-1$
                DropTarget.class.getClassLoader()).getDeclaredConstructor();
        constructor.setAccessible(true);
        Event event = (Event) constructor.newInstance();
        event.widget = dropTarget;
        // The drop lands on the target site's tree item as a move.
        event.item = (TreeItem) viewer.testFindItem(targetRoot);
        event.detail = DND.DROP_MOVE;
        dropTarget.notifyListeners(DND.Drop, event);
    }

    private static Answer ok() {
        // An answer that closes any dialog with its OK button.
        return shell -> press(button(shell, IDialogConstants.OK_LABEL));
    }

    /** J20: going ahead with a connector checked, then back to "Cancel migration", cancels. */
    @Test
    public void switchingBackToCancelInTheWarningCancelsTheMigration() throws Exception {
        CcfMasterClient target = master("generic", "GENERIC", "http://generic" + run + ".test", "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        support.answer(MigrationWarningDialog.class, shell -> {
            press(button(shell, "I know what I am doing.  Go ahead and migrate to the Connector selected below")); //$NON-NLS-1$
            // After going ahead, the shell's third button is pressed. Switching back to "Cancel
            // migration" and confirming must still cancel, so nothing is created on the target.
            press(find(shell, Button.class).get(2));
            press(button(shell, "Cancel migration")); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        support.refuseOtherDialogs();

        assertTrue(run(new MigrateRepositoryMappingsAction(), appSite("source"))); //$NON-NLS-1$

        assertEquals(0, target.getExternalApps().length);
    }
}
