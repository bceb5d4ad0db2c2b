/*
 * Tests the CCF landscape site tree, its wizard, icons, properties and connector sites, run
 * against a master and a TeamForge whose data the test writes itself. setUp stores a site under a
 * unique description, writes the TeamForge data at once and only builds the master data in the
 * data field. Most tests call writeMaster before listing the site; the empty-master test never
 * does. Dialogs are answered through support.answer, keyed by a message string, and support.check
 * is called before the final assertions; tearDown closes editors and calls support.finish. Labels
 * are compared as the tree shows them, with hospital counts in parentheses.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.child;
import static com.galroto.ccf.ui.tests.SiteTestSupport.labels;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.MasterUser;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.CoreState;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.wizards.NewLandscapeWizard;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.server.PermissionData;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TrackerData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J3 browsing a landscape site as the provider lists it, J4 recovering from a rejected login, J6
 * creating a landscape on an empty master, J47 status icons, J48 properties, J49 opening the master
 * in a browser, J52 connector sites below TeamForge projects. The master has one project with one
 * tracker mapping (three hospital entries, a field mapping on the forward direction), templates,
 * a log file and core statuses; TeamForge knows the tracker's title.
 */
public class LandscapeBrowseTest {

    /**
     * The count (3) sums the two forward and the one reverse hospital entry from setUp, and
     * FORWARD's (2) is the forward part. "Bugs" is the tracker title from the TeamForge data, not
     * the repository id tracker1001.
     */
    private static final String BUGS = "Bugs \u21d4 QC-DEFECT (3)"; //$NON-NLS-1$
    private static final String FORWARD = "Bugs \u21d2 QC-DEFECT (2)"; //$NON-NLS-1$
    /**
     * The project holds all three entries, so the mappings folder also shows (3). A landscape
     * freshly created by the wizard has no entries and shows no count.
     */
    private static final String MAPPINGS = Messages.RepositoryMappingsSite_0 + " (3)"; //$NON-NLS-1$
    private static final String TEMPLATES = Messages.FieldMappingTemplatesSite_0;
    private static final String LOGS = Messages.LogsSite_0;
    /**
     * Label of the log folder of the forward core direction, the only one with a log file.
     */
    private static final String TF_TO_QC = "TeamForge => Quality Center"; //$NON-NLS-1$

    /**
     * Created per test, like data, so stored sites and queued answers never carry over between
     * tests.
     */
    private final SiteTestSupport support = new SiteTestSupport();
    private final MasterData data = new MasterData();
    /**
     * newUrl is called per test and the description includes nanoTime, so each test gets its own
     * master and its own stored site.
     */
    private String masterUrl;
    private String teamForgeUrl;
    private String description;
    private IWorkbenchPage page;
    /**
     * Kept so the icon test can switch the reverse core to STARTED and write the master again.
     */
    private CcfCoreStatus reverseStatus;

    @Before
    public void setUp() throws Exception {
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        page.showView(GalroToSiteView.ID);
        masterUrl = SiteTestSupport.newUrl("browse"); //$NON-NLS-1$
        // The TeamForge URL is the new URL with "/CCFMaster" removed. The participant config, the
        // connector URL and the wizard test all rely on this one value.
        teamForgeUrl = SiteTestSupport.newUrl("tf").replace("/CCFMaster", ""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        description = "Browse " + System.nanoTime(); //$NON-NLS-1$
        support.storeSite(description, masterUrl, "admin", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
        // The TeamForge is written in setUp, unlike the master, so even the empty-master test has
        // a TeamForge to reach.
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge());

        Landscape landscape = new Landscape();
        landscape.setName("Landscape"); //$NON-NLS-1$
        landscape.setTeamForge(participant("TeamForge", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(participant("Quality Center", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        data.getLandscapes().add(landscape);
        // Puts teamForgeUrl under ccf.participant.tf.url, the same key the wizard test reads back
        // for its created landscape.
        ParticipantConfig url = new ParticipantConfig();
        url.setParticipant(landscape.getTeamForge());
        url.setName("ccf.participant.tf.url"); //$NON-NLS-1$
        url.setVal(teamForgeUrl);
        data.getParticipantConfigs().add(url);
        data.getLandscapeConfigs().add(landscapeConfig(landscape, "ccf.landscape.tf.username", "connector")); //$NON-NLS-1$ //$NON-NLS-2$
        // The password is stored through Activator.encodePassword; its plain form "pw" is the one
        // the connector site and the wizard use.
        data.getLandscapeConfigs().add(landscapeConfig(landscape, "ccf.landscape.tf.password", Activator.encodePassword("pw"))); //$NON-NLS-1$ //$NON-NLS-2$
        // The forward core is STARTED and the reverse core NOT_RESPONDING, the starting point of
        // the icon test.
        Direction forwardCore = direction(landscape, Directions.FORWARD);
        data.getCcfCoreStatuses().add(status(forwardCore, CoreState.STARTED));
        reverseStatus = status(direction(landscape, Directions.REVERSE), CoreState.NOT_RESPONDING);
        data.getCcfCoreStatuses().add(reverseStatus);
        // A 2048-byte log on the forward core; its size property must read "2048".
        LogFile log = new LogFile();
        log.setName("forward.log"); //$NON-NLS-1$
        log.setSize(2048);
        log.setDirection(forwardCore);
        data.getLogFiles().add(log);

        ExternalApp app = new ExternalApp();
        app.setLinkId("pia1001"); //$NON-NLS-1$
        app.setProjectPath("projects.a"); //$NON-NLS-1$
        app.setProjectTitle("Project A"); //$NON-NLS-1$
        app.setLandscape(landscape);
        data.getExternalApps().add(app);
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("QC-DEFECT"); //$NON-NLS-1$
        data.getRepositoryMappings().add(mapping);
        // The forward direction alone gets a config and a conflict policy, which the properties
        // test reads back.
        RepositoryMappingDirection forward = mappingDirection(mapping, Directions.FORWARD);
        RepositoryMappingDirectionConfig config = new RepositoryMappingDirectionConfig();
        config.setName("ccf.rmd.example"); //$NON-NLS-1$
        config.setVal("example value"); //$NON-NLS-1$
        forward.setRepositoryMappingDirectionConfigs(new RepositoryMappingDirectionConfig[] { config });
        forward.setConflictResolutionPolicy(ConflictResolutionPolicy.quarantineArtifact);
        RepositoryMappingDirection reverse = mappingDirection(mapping, Directions.REVERSE);
        // Two entries forward and one reverse give the counts (2), (1) and (3) in the labels.
        hospitalEntry(forward);
        hospitalEntry(forward);
        hospitalEntry(reverse);
        // The only field mapping, so "Rules" is the sole child of the forward node.
        data.getFieldMappings().add(SiteTestSupport.fieldMapping("Rules", FieldMappingKind.MAPPING_RULES, //$NON-NLS-1$
                FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, forward));
        // One template at landscape level and one attached to the app, so the templates folder
        // shows one node per level.
        FieldMappingLandscapeTemplate landscapeTemplate = new FieldMappingLandscapeTemplate();
        landscapeTemplate.setName("Landscape Rules"); //$NON-NLS-1$
        landscapeTemplate.setParent(landscape);
        data.getFieldMappingLandscapeTemplates().add(landscapeTemplate);
        FieldMappingExternalAppTemplate appTemplate = new FieldMappingExternalAppTemplate();
        appTemplate.setName("Project Rules"); //$NON-NLS-1$
        appTemplate.setParent(app);
        data.getFieldMappingExternalAppTemplates().add(appTemplate);
    }

    @After
    public void tearDown() throws Throwable {
        // Editors are closed without asking to save, before support.finish.
        page.closeAllEditors(false);
        support.finish();
    }

    /** J3: the whole tree with hospital counts and the tracker's TeamForge title. */
    @Test
    public void theTreeShowsMappingsTemplatesAndLogs() throws Exception {
        SiteTestSupport.writeMaster(masterUrl, data);

        CcfLandscapeSite site = SiteTestSupport.listed(description);

        // The top level lists exactly the three folders, in this order.
        assertEquals(asList(MAPPINGS, TEMPLATES, LOGS), labels(site));
        // The project node shows its title plus the hospital total.
        IGalroToSite app = child(child(site, MAPPINGS), "Project A (3)"); //$NON-NLS-1$
        assertEquals(asList(BUGS), labels(app));
        // The forward direction is listed before the reverse one.
        assertEquals(asList(FORWARD, "QC-DEFECT \u21d2 Bugs (1)"), labels(child(app, BUGS))); //$NON-NLS-1$
        assertEquals(asList("Rules"), labels(child(child(app, BUGS), FORWARD))); //$NON-NLS-1$
        IGalroToSite templates = child(site, TEMPLATES);
        assertEquals(asList(Messages.FieldMappingLandscapeTemplatesSite_0, "Project A"), labels(templates)); //$NON-NLS-1$
        assertEquals(asList("Landscape Rules"), labels(child(templates, Messages.FieldMappingLandscapeTemplatesSite_0))); //$NON-NLS-1$
        assertEquals(asList("Project Rules"), labels(child(templates, "Project A"))); //$NON-NLS-1$ //$NON-NLS-2$
        // Both core directions get a log folder, even though only the forward one has a file.
        assertEquals(asList(TF_TO_QC, "Quality Center => TeamForge"), labels(child(site, LOGS))); //$NON-NLS-1$
        assertEquals(asList("forward.log"), labels(child(child(site, LOGS), TF_TO_QC))); //$NON-NLS-1$
    }

    /** J4: a rejected login offers to change the site; with the new password the tree loads. */
    @Test
    public void aRejectedLoginOffersToChangeTheSiteAndRetries() throws Throwable {
        // The master accepts admin only with password "right", while the site was stored with
        // "secret", so the first login fails.
        MasterUser admin = new MasterUser();
        admin.setUsername("admin"); //$NON-NLS-1$
        admin.setPassword("right"); //$NON-NLS-1$
        data.getUsers().add(admin);
        SiteTestSupport.writeMaster(masterUrl, data);
        CcfLandscapeSite site = SiteTestSupport.listed(description);
        // The error dialog must mention the credentials. The test presses the button labelled
        // SourceForgeSite_1 and then OK, after which the change site dialog is expected.
        support.answer(com.galroto.desktop.Messages.ExceptionSite_errorDetails, shell -> {
            assertTrue(SiteTestSupport.labelText(shell).contains("Please verify user name and password")); //$NON-NLS-1$
            press(button(shell, com.galroto.ee.Messages.SourceForgeSite_1));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        support.answer(Messages.ChangeSiteDialog_0, shell -> {
            // The fourth text field of the change site dialog takes the password; this index
            // breaks if the dialog's field order changes.
            find(shell, Text.class).get(3).setText("right"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        });

        // The test harness hides error dialogs; this one is answered.
        boolean automated = ErrorDialog.AUTOMATED_MODE;
        // The harness value is restored in finally, so later tests keep it even if labels throws.
        ErrorDialog.AUTOMATED_MODE = false;
        List<String> labels;
        try {
            labels = labels(site);
        } finally {
            ErrorDialog.AUTOMATED_MODE = automated;
        }

        support.check();
        assertEquals(asList(MAPPINGS, TEMPLATES, LOGS), labels);
        // Listing the site again proves the new password was stored with the site, not just used
        // once.
        assertEquals("right", SiteTestSupport.listed(description).getPassword()); //$NON-NLS-1$
    }

    /** J6: expanding a site whose master has no data file creates a landscape with the wizard. */
    @Test
    public void expandingAnEmptyMasterCreatesALandscape() throws Throwable {
        // No writeMaster here: the test first confirms creation with Yes, then fills the wizard.
        CcfLandscapeSite site = SiteTestSupport.listed(description);
        support.answer(Messages.CcfLandscapeSite_2, shell -> press(button(shell, IDialogConstants.YES_LABEL)));
        support.answer(Messages.NewLandscapeWizard_1, shell -> {
            // The participant combo offers these two kinds in this order. Text 0 starts with the
            // site description and is renamed "Created".
            assertEquals(asList("Quality Center", "ScrumWorks Pro"), //$NON-NLS-1$ //$NON-NLS-2$
                    asList(find(page(shell), Combo.class).get(0).getItems()));
            assertEquals(description, find(page(shell), Text.class).get(0).getText());
            find(page(shell), Text.class).get(0).setText("Created"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.NEXT_LABEL));
            // Each connection page takes URL, user and password through fill: first TeamForge,
            // then Quality Center.
            fill(shell, teamForgeUrl, "connector", "pw"); //$NON-NLS-1$ //$NON-NLS-2$
            press(button(shell, IDialogConstants.NEXT_LABEL));
            fill(shell, "http://qc.sites.test/qcbin", "qcuser", "qcpw"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });

        List<String> labels = labels(site);

        support.check();
        // The new landscape has no hospital entries, so the mappings folder shows no count.
        assertEquals(asList(Messages.RepositoryMappingsSite_0, TEMPLATES, LOGS), labels);
        CcfMasterClient client = site.getCcfMasterClient();
        Landscape landscape = client.getLandscape(true);
        assertEquals("Created", landscape.getName()); //$NON-NLS-1$
        assertEquals("QC", landscape.getParticipant().getSystemKind()); //$NON-NLS-1$
        assertEquals(teamForgeUrl, config(client.getParticipantConfigs(true), "ccf.participant.tf.url")); //$NON-NLS-1$
        assertEquals("http://qc.sites.test/qcbin", config(client.getParticipantConfigs(true), "ccf.participant.qc.url")); //$NON-NLS-1$ //$NON-NLS-2$
        // The wizard must have created one core direction per way, two in all.
        assertEquals(2, client.getDirections(landscape, false).length);
    }

    /** J6: the images of TeamForge and of the participant chosen again are laid out, not left empty. */
    @Test
    public void theChosenParticipantsImagesAreLaidOut() throws Throwable {
        // Each label showing an image records its width, for both participants selected. Six
        // widths are expected over the two selections, and a zero width means an image label left
        // unsized.
        List<Integer> widths = new ArrayList<Integer>();
        support.answer(Messages.NewLandscapeWizard_1, shell -> {
            Combo participants = find(page(shell), Combo.class).get(0);
            // Quality Center last, as the other tests expect it chosen
            for (String participant : asList("ScrumWorks Pro", "Quality Center")) { //$NON-NLS-1$ //$NON-NLS-2$
                select(participants, participant);
                for (Label label : find(page(shell), Label.class)) {
                    if (label.getImage() != null) {
                        widths.add(label.getSize().x);
                    }
                }
            }
            // Closing the shell ends the dialog without finishing, so nothing is written to the
            // master.
            shell.close();
        });
        // The dialog opens modally with no parent; the queued answer runs while it is open.
        new WizardDialog(null, new NewLandscapeWizard(SiteTestSupport.listed(description))).open();
        support.check();
        assertEquals(6, widths.size());
        assertFalse(widths.contains(0));
    }

    /** J47: the icon follows the cached core statuses; a core not responding adds an overlay. */
    @Test
    public void theIconShowsStartedCoresAndCoresNotResponding() throws Exception {
        SiteTestSupport.writeMaster(masterUrl, data);
        CcfLandscapeSite site = SiteTestSupport.listed(description);
        // Before getChildren no core status is cached, so the plain landscape image is shown.
        assertSame(image("landscape.gif"), site.getImage()); //$NON-NLS-1$

        // Loading the children also caches the core statuses that the icon follows.
        site.getChildren();

        Image forwardStarted = site.getImage();
        assertSame(image("landscape_forward_started.gif"), forwardStarted); //$NON-NLS-1$
        // The not-responding reverse core makes the decorator return a new image of the same size.
        Image decorated = site.getDecorator().getImage(forwardStarted, site);
        assertNotSame(forwardStarted, decorated);
        assertEquals(forwardStarted.getBounds(), decorated.getBounds());

        // With both cores started, refresh and getChildren yield the both-started image, and the
        // decorator returns it unchanged.
        reverseStatus.setCurrentStatus(CoreState.STARTED);
        SiteTestSupport.writeMaster(masterUrl, data);
        site.refresh();
        site.getChildren();

        assertSame(image("landscape_both_started.gif"), site.getImage()); //$NON-NLS-1$
        assertSame(site.getImage(), site.getDecorator().getImage(site.getImage(), site));
    }

    /** J48: properties of the site, a direction and a log file. */
    @Test
    public void nodesShowTheirProperties() throws Exception {
        SiteTestSupport.writeMaster(masterUrl, data);
        CcfLandscapeSite site = SiteTestSupport.listed(description);

        List<Object> values = new ArrayList<Object>();
        // The site's property values, in descriptor order, are its description and its master URL.
        for (IPropertyDescriptor descriptor : site.getPropertyDescriptors()) {
            values.add(site.getPropertyValue(descriptor.getId()));
        }
        assertEquals(asList(description, masterUrl), values);
        RepositoryMappingDirectionSite forward = (RepositoryMappingDirectionSite) child(
                child(child(child(site, MAPPINGS), "Project A (3)"), BUGS), FORWARD); //$NON-NLS-1$
        // Five descriptors; the conflict policy reads as its name, and a direction config value is
        // read with its own name as the property id.
        assertEquals(5, forward.getPropertyDescriptors().length);
        assertEquals("quarantineArtifact", //$NON-NLS-1$
                forward.getPropertyValue(RepositoryMappingDirectionSite.P_ID_CONFLICT_RESOLUTION_PRIORITY));
        assertEquals("example value", forward.getPropertyValue("ccf.rmd.example")); //$NON-NLS-1$ //$NON-NLS-2$
        IGalroToSite log = child(child(child(site, LOGS), TF_TO_QC), "forward.log"); //$NON-NLS-1$
        // The size is shown as text, so the expected value is the string "2048".
        assertEquals("2048", ((com.galroto.ccf.ui.LogFileSite) log).getPropertyValue("size")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** J49: opening the master in a browser logs no error (whether or not a browser exists). */
    @Test
    public void theMasterOpensInABrowserWithoutError() throws Exception {
        CcfLandscapeSite site = SiteTestSupport.listed(description);
        // Every ERROR status logged while the browser opens is collected; any entry fails the
        // test.
        final List<IStatus> errors = new ArrayList<IStatus>();
        ILogListener listener = (status, plugin) -> {
            if (status.getSeverity() == IStatus.ERROR) {
                errors.add(status);
            }
        };
        Platform.addLogListener(listener);
        final Display display = Display.getCurrent();
        // The shells already open are recorded so that only shells opened afterwards are closed.
        final Set<Shell> before = new HashSet<Shell>(Arrays.asList(display.getShells()));
        // A one-element array lets the anonymous Runnable read a flag that the finally block sets.
        final boolean[] done = new boolean[1];
        try {
            site.openWithWebBrowser();
            // The workbench's launcher thread reports a missing browser in a dialog: closed here.
            for (Thread thread : Thread.getAllStackTraces().keySet()) {
                if ("About Link Launcher".equals(thread.getName())) { //$NON-NLS-1$
                    thread.join(20000);
                }
            }
            // Every 100 ms, new visible shells are closed, and the timer reschedules itself until
            // done is set.
            display.timerExec(100, new Runnable() {
                public void run() {
                    for (Shell shell : display.getShells()) {
                        if (!done[0] && !before.contains(shell) && shell.isVisible()) {
                            shell.close();
                        }
                    }
                    if (!done[0]) {
                        display.timerExec(100, this);
                    }
                }
            });
            // The display is pumped for 1.5 seconds so the timer and any dialog get to run,
            // sleeping 20 ms whenever no event is waiting.
            for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end;) {
                if (!display.readAndDispatch()) {
                    Thread.sleep(20);
                }
            }
        } finally {
            // Set in finally so the timer chain stops, and the listener is removed even when
            // something fails.
            done[0] = true;
            Platform.removeLogListener(listener);
        }
        // Compared with an empty list so that a failure shows the logged statuses.
        assertEquals(new ArrayList<IStatus>(), errors);
    }

    /** J52: a connector linked into a TeamForge project shows its own mappings and templates. */
    @Test
    public void aConnectorAppearsBelowItsTeamForgeProject() throws Exception {
        SiteTestSupport.writeMaster(masterUrl, data);
        SourceForgeSite teamForgeSite = new SourceForgeSite();
        teamForgeSite.setSiteUrl(teamForgeUrl);
        // These credentials match the PermissionData built in teamForge, which grants this user
        // the connector's permissions.
        teamForgeSite.setUser("connector"); //$NON-NLS-1$
        teamForgeSite.setPassword("pw"); //$NON-NLS-1$

        IGalroToSite project = child(teamForgeSite, "Project A"); //$NON-NLS-1$
        CcfConnectorSite connector = (CcfConnectorSite) child(project, "Connector"); //$NON-NLS-1$

        // The URL joins teamForgeUrl with the app's project path projects.a and its link id
        // pia1001.
        assertEquals(teamForgeUrl + "/sf/pluggable/do/viewPluggableComponent/projects.a/pia1001", connector.getSiteUrl()); //$NON-NLS-1$
        assertFalse(connector.isSuperUser());
        // no logs: the user is no site administrator
        assertEquals(asList(MAPPINGS, TEMPLATES), labels(connector));
        assertEquals(asList(BUGS), labels(child(connector, MAPPINGS)));
        assertEquals(asList(Messages.FieldMappingLandscapeTemplatesSite_0, "Project A"), labels(child(connector, TEMPLATES))); //$NON-NLS-1$
        // with the templates permission alone, on a master whose cores report no status yet
        data.getCcfCoreStatuses().clear();
        SiteTestSupport.writeMaster(masterUrl, data);
        // A new connector built from the same rows but holding only the templates permission must
        // list nothing but TEMPLATES.
        CcfConnectorSite templatesOnly = new CcfConnectorSite(connector.getPluggableComponentRow(), connector.getLinkPluggableComponentRow(), project);
        templatesOnly.setPermissions(asList("Mapping Rule Templates")); //$NON-NLS-1$
        assertEquals(asList(TEMPLATES), labels(templatesOnly));
    }

    // ---- data ----

    /** A TeamForge with the project, its tracker, the connector and a second integrated app. */
    private TeamForgeData teamForge() {
        // Tracker tracker1001 in proj1001 is titled "Bugs" and matches the mapping's TeamForge
        // repository id.
        TeamForgeData teamForge = SiteTestSupport.teamForge();
        TrackerData tracker = new TrackerData();
        tracker.setId("tracker1001"); //$NON-NLS-1$
        tracker.setProjectId("proj1001"); //$NON-NLS-1$
        tracker.setTitle("Bugs"); //$NON-NLS-1$
        teamForge.getTrackers().add(tracker);
        // Each row gives the component id, its name, its base URL and its project integrated app
        // id. Only "Connector" points at masterUrl and uses pia1001, the app's link id; "Wiki" is
        // the second app.
        for (String[] app : new String[][] { { "plug1001", "Connector", masterUrl, "pia1001" }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            { "plug1002", "Wiki", "http://wiki.sites.test/app", "pia1002" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            PluggableComponentRow component = new PluggableComponentRow();
            component.setId(app[0]);
            component.setName(app[1]);
            component.setBaseurl(app[2]);
            component.setEnabled(true);
            teamForge.getPluggableComponents().add(component);
            LinkPluggableComponentRow link = new LinkPluggableComponentRow();
            link.setIntegratedAppId(app[0]);
            link.setProjIntegratedAppId(app[3]);
            link.setProjectId("proj1001"); //$NON-NLS-1$
            teamForge.getPluggableComponentLinks().add(link);
        }
        // The connector user is granted three permissions on pia1001 in proj1001.
        PermissionData permissions = new PermissionData();
        permissions.setUsername("connector"); //$NON-NLS-1$
        permissions.setProjectId("proj1001"); //$NON-NLS-1$
        permissions.setProjIntegratedAppId("pia1001"); //$NON-NLS-1$
        permissions.getPermissions().addAll(asList("Repository Mappings", "Mapping Rule Templates", "Hospital")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        teamForge.getIntegratedAppPermissions().add(permissions);
        return teamForge;
    }

    /**
     * Registers the participant in data so it is written with the master.
     */
    private Participant participant(String systemId, String kind) {
        Participant participant = SiteTestSupport.participant(systemId, kind);
        data.getParticipants().add(participant);
        return participant;
    }

    private static LandscapeConfig landscapeConfig(Landscape landscape, String name, String value) {
        LandscapeConfig config = new LandscapeConfig();
        config.setLandscape(landscape);
        config.setName(name);
        config.setVal(value);
        return config;
    }

    /**
     * Registers a core direction in data; the status helper below does not register anything.
     */
    private Direction direction(Landscape landscape, Directions kind) {
        Direction direction = new Direction();
        direction.setLandscape(landscape);
        direction.setDirections(kind);
        data.getDirections().add(direction);
        return direction;
    }

    /**
     * The status is only returned, and the caller adds it to data, which lets setUp keep
     * reverseStatus.
     */
    private static CcfCoreStatus status(Direction direction, CoreState state) {
        CcfCoreStatus status = new CcfCoreStatus();
        status.setDirection(direction);
        status.setCurrentStatus(state);
        return status;
    }

    /**
     * Registers a running direction in data.
     */
    private RepositoryMappingDirection mappingDirection(RepositoryMapping mapping, Directions kind) {
        RepositoryMappingDirection direction = SiteTestSupport.runningDirection(mapping, kind);
        data.getRepositoryMappingDirections().add(direction);
        return direction;
    }

    /**
     * The entry gets no id; it only adds one to the count of its direction.
     */
    private void hospitalEntry(RepositoryMappingDirection direction) {
        HospitalEntry entry = new HospitalEntry();
        entry.setRepositoryMappingDirection(direction);
        entry.setErrorCode("error"); //$NON-NLS-1$
        data.getHospitalEntries().add(entry);
    }

    /**
     * Returns null for a missing name, so the assertion then shows null instead of throwing.
     */
    private static String config(ParticipantConfig[] configs, String name) {
        for (ParticipantConfig config : configs) {
            if (config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }

    private static Image image(String key) {
        // The JFace image registry returns the same cached image for a key, which lets the icon
        // test use assertSame.
        return Activator.getDefault().getImageRegistry().get(key);
    }

    /** Fills URL, user and password of a landscape wizard's connection page. */
    private static void fill(Shell shell, String url, String user, String password) {
        // The page's first three text fields are taken as URL, user and password, in that order.
        List<Text> texts = find(page(shell), Text.class);
        texts.get(0).setText(url);
        texts.get(1).setText(user);
        texts.get(2).setText(password);
    }
}
