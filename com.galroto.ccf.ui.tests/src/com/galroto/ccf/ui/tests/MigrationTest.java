package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.button;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.find;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.osgi.service.prefs.Preferences;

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
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.actions.MigrateRepositoryMappingsAction;
import com.galroto.ccf.ui.migration.MigrateRepositoryMappingsResultsDialog;
import com.galroto.ccf.ui.migration.MigrationWarningDialog;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

/**
 * J20 and J50: the repository mappings of a QC landscape's project, with an identity mapping and
 * a template-linked active field mapping, migrated to other connector sites (each its own
 * stand-in master, registered as the sites view registers them), by action and by drag and drop.
 */
public class MigrationTest {

    private final long run = System.nanoTime();
    private final String teamForgeUrl = "http://tf" + run + ".test"; //$NON-NLS-1$ //$NON-NLS-2$
    private final String qcUrl = "http://qc" + run + ".test"; //$NON-NLS-1$ //$NON-NLS-2$
    private final List<Preferences> nodes = new ArrayList<Preferences>();
    private final List<Throwable> failures = new ArrayList<Throwable>();
    private final Set<Shell> answered = new HashSet<Shell>();
    private GalroToSiteView view;
    private CcfMasterClient source;
    private RepositoryMapping mapping;
    private RepositoryMappingDirection forward;

    @Before
    public void setUp() throws Exception {
        view = (GalroToSiteView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(GalroToSiteView.ID);
        source = master("source", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ExternalApp app = new ExternalApp();
        app.setProjectPath("projects.migration"); //$NON-NLS-1$
        app = source.createExternalApp(app);
        mapping = source.createRepositoryMapping(mapping(app));
        forward = direction(Directions.FORWARD, ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks);
        direction(Directions.REVERSE, ConflictResolutionPolicy.alwaysOverride);
        IdentityMapping identity = new IdentityMapping();
        identity.setRepositoryMapping(mapping);
        identity.setSourceArtifactId("artf1001"); //$NON-NLS-1$
        identity.setTargetArtifactId("42"); //$NON-NLS-1$
        source.createIdentityMapping(identity);
        FieldMapping linked = fieldMapping("Defaults", FieldMappingScope.LANDSCAPE); //$NON-NLS-1$
        fieldMapping("Own rules", FieldMappingScope.REPOSITORY_MAPPING_DIRECTION); //$NON-NLS-1$
        forward.setActiveFieldMapping(linked);
        forward = source.updateRepositoryMappingDirection(forward);
    }

    @After
    public void tearDown() throws Throwable {
        for (Preferences node : nodes) {
            node.removeNode();
        }
        view.refresh();
        if (!failures.isEmpty()) {
            throw failures.get(0);
        }
    }

    /** J20: migrated by the action to a matching site, then reported as a success. */
    @Test
    public void migratesTheMappingsWithIdentityAndFieldMappingsByAction() throws Exception {
        CcfMasterClient target = master("target", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        answer(shell -> shell.getData() instanceof WizardDialog, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> success = answer(shell -> "Success!".equals(shell.getText()), ok()); //$NON-NLS-1$

        run(appSite("source")); //$NON-NLS-1$

        assertTrue(success.toString(), success.toString().contains("successfully migrated to 'target")); //$NON-NLS-1$
        ExternalApp app = target.getExternalApps()[0];
        assertEquals("projects.migration", app.getProjectPath()); //$NON-NLS-1$
        RepositoryMapping migrated = target.getRepositoryMappings(app)[0];
        assertEquals("pf1001", migrated.getTeamForgeRepositoryId()); //$NON-NLS-1$
        assertEquals("artf1001", target.getIdentityMappings(migrated)[0].getSourceArtifactId()); //$NON-NLS-1$
        RepositoryMappingDirection migratedForward = target.getRepositoryMappingDirections(migrated, Directions.FORWARD, true)[0];
        assertEquals(RepositoryMappingDirectionStatus.PAUSED, migratedForward.getStatus());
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
        CcfMasterClient target = master("generic", "GENERIC", "http://generic" + run + ".test", "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        List<String> warning = answer(shell -> shell.getData() instanceof MigrationWarningDialog, shell -> {
            press(button(shell, "I know what I am doing.  Go ahead and migrate to the Connector selected below")); //$NON-NLS-1$
            for (Group group : find(shell, Group.class)) {
                if (group.getText().equals(name("generic") + ":")) { //$NON-NLS-1$ //$NON-NLS-2$
                    press(find(group, Button.class).get(0));
                }
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        answer(shell -> shell.getData() instanceof WizardDialog, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> results = new ArrayList<String>();
        answer(shell -> shell.getData() instanceof MigrateRepositoryMappingsResultsDialog, shell -> {
            for (Table table : find(shell, Table.class)) {
                for (TableItem item : table.getItems()) {
                    results.add(item.getText() + ((table.getStyle() & SWT.CHECK) != 0 ? " checked=" + item.getChecked() : "")); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            press(button(shell, "Delete Selected Mappings")); //$NON-NLS-1$
        });

        dropAppOn(name("generic")); //$NON-NLS-1$

        assertTrue(warning.toString(), warning.toString().contains("Participant URLs mismatch")); //$NON-NLS-1$
        assertTrue(results.toString(), results.toString().contains("only on the forward direction of a QC landscape")); //$NON-NLS-1$
        assertTrue(results.toString(), results.contains("pf1001 \u21d4 qc-defects checked=true")); //$NON-NLS-1$
        assertEquals(0, target.getRepositoryMappings().length);
    }

    /** J20 refused: the action is not offered for a ScrumWorks landscape's project. */
    @Test
    public void isNotOfferedForScrumWorksLandscapes() throws Exception {
        CcfMasterClient swp = master("swp", "SWP", "http://swp" + run + ".test", "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        ExternalApp app = new ExternalApp();
        app.setProjectPath("projects.swp"); //$NON-NLS-1$
        swp.createExternalApp(app);
        IAction proxy = new Action() { };
        new MigrateRepositoryMappingsAction().selectionChanged(proxy, new StructuredSelection(appSite("swp"))); //$NON-NLS-1$
        assertFalse(proxy.isEnabled());
    }

    /** J50 refused: a drop on a site whose time zone does not match while another site matches. */
    @Test
    public void aDropOnAMismatchingSiteIsRefused() throws Exception {
        master("valid", "QC", qcUrl, "UTC"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        CcfMasterClient berlin = master("berlin", "QC", qcUrl, "Europe/Berlin"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        List<String> error = answer(shell -> shell.getData() instanceof MessageDialog
                && "TeamForge Connector Migration".equals(shell.getText()), ok()); //$NON-NLS-1$

        dropAppOn(name("berlin")); //$NON-NLS-1$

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
        target.createRepositoryMapping(mapping(target.createExternalApp(app)));
        answer(shell -> shell.getData() instanceof WizardDialog, shell -> press(button(shell, IDialogConstants.FINISH_LABEL)));
        List<String> errors = new ArrayList<String>();
        answer(shell -> shell.getData() instanceof MigrateRepositoryMappingsResultsDialog, shell -> {
            for (TableItem item : find(shell, Table.class).get(0).getItems()) {
                errors.add(item.getText());
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        });

        run(appSite("source")); //$NON-NLS-1$

        assertEquals("[A repository mapping between 'pf1001' and 'qc-defects' already exists on the target master instance.]", //$NON-NLS-1$
                errors.toString());
        assertEquals(1, target.getRepositoryMappings().length);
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
        landscape.setTeamForge(client.createParticipant(participant("TF", timezone))); //$NON-NLS-1$
        landscape.setParticipant(client.createParticipant(participant(kind, timezone)));
        landscape = client.createLandscape(landscape);
        config(client, landscape.getTeamForge(), "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
        config(client, landscape.getParticipant(), "ccf.participant." //$NON-NLS-1$
                + ("GENERIC".equals(kind) ? "jira" : kind.toLowerCase()) + ".url", participantUrl); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
        template.setName("Defaults"); //$NON-NLS-1$
        template.setKind(FieldMappingKind.MAPPING_RULES);
        template.setDirection(Directions.FORWARD);
        template.setParent(landscape);
        client.createFieldMappingLandscapeTemplate(template);
        Preferences node = CcfLandscapeSite.getParentPreferences().node(name(name));
        node.put("url", url); //$NON-NLS-1$
        nodes.add(node);
        return client;
    }

    private String name(String name) {
        return name + " " + run; //$NON-NLS-1$
    }

    private static Participant participant(String kind, String timezone) {
        Participant participant = new Participant();
        participant.setSystemId(kind);
        participant.setSystemKind(kind);
        participant.setTimezone(timezone);
        participant.setPrefix("jira"); //$NON-NLS-1$
        return participant;
    }

    private static void config(CcfMasterClient client, Participant participant, String name, String value) throws Exception {
        ParticipantConfig config = new ParticipantConfig();
        config.setParticipant(participant);
        config.setName(name);
        config.setVal(value);
        client.createParticipantConfig(config);
    }

    private static RepositoryMapping mapping(ExternalApp app) {
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId("pf1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("qc-defects"); //$NON-NLS-1$
        return mapping;
    }

    private RepositoryMappingDirection direction(Directions kind, ConflictResolutionPolicy policy) throws Exception {
        RepositoryMappingDirection direction = new RepositoryMappingDirection();
        direction.setRepositoryMapping(mapping);
        direction.setDirection(kind);
        direction.setStatus(RepositoryMappingDirectionStatus.RUNNING);
        direction.setConflictResolutionPolicy(policy);
        return source.createRepositoryMappingDirection(direction);
    }

    private FieldMapping fieldMapping(String name, FieldMappingScope scope) throws Exception {
        FieldMapping fieldMapping = new FieldMapping();
        fieldMapping.setName(name);
        fieldMapping.setKind(FieldMappingKind.MAPPING_RULES);
        fieldMapping.setScope(scope);
        fieldMapping.setParent(forward);
        return source.createFieldMapping(fieldMapping);
    }

    /** The project node of a registered site, built as the sites tree builds it. */
    private ExternalAppSite appSite(String name) {
        for (IGalroToSite root : new CcfSiteProvider().getSites()) {
            if (name(name).equals(root.getText())) {
                for (IGalroToSite mappings : root.getChildren()) {
                    if (mappings instanceof CcfRepositoryMappingsSite) {
                        return (ExternalAppSite) mappings.getChildren()[0];
                    }
                }
            }
        }
        throw new AssertionError(name);
    }

    /** Runs the registered action delegate as its context-menu entry does. */
    private static void run(ExternalAppSite site) {
        MigrateRepositoryMappingsAction action = new MigrateRepositoryMappingsAction();
        IAction proxy = new Action() { };
        action.selectionChanged(proxy, new StructuredSelection(site));
        assertTrue(proxy.isEnabled());
        action.run(proxy);
    }

    /** Drags the source project node in the sites view and drops it on the named site. */
    private void dropAppOn(String targetName) throws Exception {
        view.refresh();
        TreeViewer viewer = view.getTreeViewer();
        Object sourceRoot = child(viewer, null, o -> o instanceof CcfLandscapeSite && name("source").equals(((CcfLandscapeSite) o).getText())); //$NON-NLS-1$
        Object appNode = child(viewer, child(viewer, sourceRoot, o -> o instanceof CcfRepositoryMappingsSite),
                o -> o instanceof ExternalAppSite);
        viewer.setSelection(new StructuredSelection(appNode), true);
        Object targetRoot = child(viewer, null, o -> o instanceof CcfLandscapeSite && targetName.equals(((CcfLandscapeSite) o).getText()));
        DropTarget dropTarget = (DropTarget) viewer.getTree().getData(DND.DROP_TARGET_KEY);
        Constructor<?> constructor = Class.forName("org.eclipse.swt.dnd.DNDEvent", true, //$NON-NLS-1$
                DropTarget.class.getClassLoader()).getDeclaredConstructor();
        constructor.setAccessible(true);
        Event event = (Event) constructor.newInstance();
        event.widget = dropTarget;
        event.item = (TreeItem) viewer.testFindItem(targetRoot);
        event.detail = DND.DROP_MOVE;
        dropTarget.notifyListeners(DND.Drop, event);
    }

    /** The tree node below parent (a root when null) that matches, once the tree shows it. */
    static Object child(TreeViewer viewer, Object parent, Predicate<Object> match) throws InterruptedException {
        if (parent != null) {
            viewer.expandToLevel(parent, 1);
        }
        Object[] found = new Object[1];
        LogsConsoleTest.waitFor(() -> {
            Item[] items = parent == null ? viewer.getTree().getItems() : ((TreeItem) viewer.testFindItem(parent)).getItems();
            for (Item item : items) {
                if (match.test(item.getData())) {
                    found[0] = item.getData();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    private static Consumer<Shell> ok() {
        return shell -> press(button(shell, IDialogConstants.OK_LABEL));
    }

    /**
     * Once a dialog that matches shows, notes the texts of its labels and runs the answer on it;
     * a failing answer closes the dialog and fails the test.
     *
     * @return the label texts, filled when the dialog was answered
     */
    private List<String> answer(Predicate<Shell> which, Consumer<Shell> answer) {
        List<String> texts = new ArrayList<String>();
        Display display = Display.getCurrent();
        display.timerExec(100, new Runnable() {
            private int tries;

            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && which.test(shell) && answered.add(shell)) {
                        for (Label label : find(shell, Label.class)) {
                            texts.add(label.getText());
                        }
                        try {
                            answer.accept(shell);
                        } catch (Throwable t) {
                            failures.add(t);
                            shell.close();
                        }
                        return;
                    }
                }
                if (++tries < 600) {
                    display.timerExec(100, this);
                }
            }
        });
        return texts;
    }
}
