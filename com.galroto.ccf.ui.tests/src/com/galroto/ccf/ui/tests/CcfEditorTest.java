/*
 * Exercises the landscape editor against a master reached through CcfMasterClient. setUp gives
 * each test a new master URL and writes a TF and a QC participant, a landscape with a user setting
 * and a TF URL setting, and one direction per Directions value, then points a CcfLandscapeSite at
 * that master. Each test opens the editor through EditLandscapeAction via openEditor, types into
 * the text fields of the active page, saves with doSave, and reads the stored settings back
 * through the same client. tearDown closes the editors before ui.check runs, so dialogs raised
 * while closing are seen by that check.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.teamForgeUser;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.Version;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.EditLandscapeAction;
import com.galroto.ccf.ui.editors.CcfEditor;
import com.galroto.ccf.ui.editors.CcfEditorInput;
import com.galroto.teamforge.api.server.TeamForgeData;

/**
 * J7: the landscape editor, opened through EditLandscapeAction on a landscape site whose master
 * data the test wrote, edited on its TeamForge connection page and saved to the master.
 */
public class CcfEditorTest {

    /**
     * Setting names used by the editor's TF connection page: the URL is a participant setting and
     * the user and password are landscape settings, which is why the tests read them back through
     * participantConfig and landscapeConfig respectively.
     */
    private static final String TF_URL_CONFIG = "ccf.participant.tf.url"; //$NON-NLS-1$
    private static final String TF_USER_CONFIG = "ccf.landscape.tf.username"; //$NON-NLS-1$
    private static final String TF_PASSWORD_CONFIG = "ccf.landscape.tf.password"; //$NON-NLS-1$

    /**
     * Counter appended to the master URL after the current time, so two setUp calls within the
     * same millisecond still produce different URLs and each test addresses its own master.
     */
    private static int count;

    private CcfMasterClient client;
    private CcfLandscapeSite site;
    private IWorkbenchPage page;
    /**
     * One instance per test, since JUnit creates a new test object for every test method.
     */
    private final UiTestSupport ui = new UiTestSupport();

    @Before
    public void setUp() throws Exception {
        // closeIntro needs the intro part that is showing, hence the null check before closing it.
        IIntroManager intro = PlatformUI.getWorkbench().getIntroManager();
        if (intro.getIntro() != null) {
            intro.closeIntro(intro.getIntro());
        }
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        String masterUrl = "http://master" + System.currentTimeMillis() + "-" + (++count) + ".editor.test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // These admin credentials match the user and password given to the site below, so the
        // editor and the test's own client act as the same user on the same master.
        client = CcfMasterClient.getClient(null, masterUrl, null, "admin", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
        Participant tf = client.createParticipant(participant("TeamForge", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        Participant qc = client.createParticipant(participant("Quality Center", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = new Landscape();
        landscape.setName("Editor test landscape"); //$NON-NLS-1$
        landscape.setTeamForge(tf);
        landscape.setParticipant(qc);
        landscape = client.createLandscape(landscape);
        // No password setting is written here; savingWritesTheChangedConnectionSettingsToTheMaster
        // expects the save to create one.
        SiteTestSupport.landscapeConfig(client, landscape, TF_USER_CONFIG, "connector"); //$NON-NLS-1$
        SiteTestSupport.participantConfig(client, tf, TF_URL_CONFIG, "http://tf-before.editor.test"); //$NON-NLS-1$
        // One direction per Directions value, each with shouldStartAutomatically set to FALSE.
        for (Directions kind : Directions.values()) {
            Direction direction = new Direction();
            direction.setLandscape(landscape);
            direction.setDirections(kind);
            direction.setShouldStartAutomatically(Boolean.FALSE);
            client.createDirection(direction);
        }
        site = new CcfLandscapeSite();
        site.setSiteUrl(masterUrl);
        site.setUser("admin"); //$NON-NLS-1$
        site.setPassword("admin"); //$NON-NLS-1$
    }

    @After
    public void tearDown() throws Throwable {
        // closeAllEditors(false) discards unsaved changes without asking, so a test that leaves
        // the editor dirty opens no save dialog while tearing down.
        page.closeAllEditors(false);
        ui.check();
    }

    @Test
    public void savingWritesTheChangedConnectionSettingsToTheMaster() throws Exception {
        CcfEditor editor = openEditor();
        // Per texts, index 0 is the URL field, 1 the user and 2 the password.
        List<Text> texts = texts(editor);
        // Changing a field's text is enough to make the editor dirty, which is checked before the
        // save.
        texts.get(0).setText("http://tf-after.editor.test"); //$NON-NLS-1$
        texts.get(2).setText("secret"); //$NON-NLS-1$
        assertTrue(editor.isDirty());

        editor.doSave(new NullProgressMonitor());

        assertFalse(editor.isDirty());
        assertEquals("http://tf-after.editor.test", participantConfig(TF_URL_CONFIG)); //$NON-NLS-1$
        String storedPassword = landscapeConfig(TF_PASSWORD_CONFIG);
        // The password is stored encoded rather than as typed, and Activator.decodePassword turns
        // the stored value back into the typed one.
        assertNotEquals("secret", storedPassword); //$NON-NLS-1$
        assertEquals("secret", Activator.decodePassword(storedPassword)); //$NON-NLS-1$
    }

    @Test
    public void savingAStaleCopyAsksToReloadAndThenSaves() throws Exception {
        CcfEditor editor = openEditor();
        texts(editor).get(0).setText("http://tf-after.editor.test"); //$NON-NLS-1$
        // Someone else changes the landscape on the master meanwhile.
        for (LandscapeConfig config : client.getLandscapeConfigs(true)) {
            // Only the user setting is rewritten, so the editor's copy of the landscape becomes
            // older than the master's while the editor's own change is to the URL alone.
            if (config.getName().equals(TF_USER_CONFIG)) {
                config.setVal("changed elsewhere"); //$NON-NLS-1$
                client.updateLandscapeConfig(config);
            }
        }
        // The handler is registered before doSave because the question is asked during the save;
        // it answers Yes, and the returned list is searched for Messages.CcfSystemEditorPage_24
        // once the save is over.
        List<String> question = ui.answer(Messages.CcfSystemEditorPage_23, shell -> press(button(shell, IDialogConstants.YES_LABEL)));

        editor.doSave(new NullProgressMonitor());

        assertTrue(question.contains(Messages.CcfSystemEditorPage_24));
        assertFalse(editor.isDirty());
        // After the reload and save, the edited URL still reaches the master, so reloading keeps
        // the unsaved edit.
        assertEquals("http://tf-after.editor.test", participantConfig(TF_URL_CONFIG)); //$NON-NLS-1$
    }

    @Test
    public void aFailingTeamForgeLoginIsReported() throws Exception {
        // A TF URL of its own holds TeamForge data whose only user is the user name set in setUp,
        // with a password different from the one typed into the password field below.
        String teamForgeUrl = "http://tf" + System.currentTimeMillis() + ".editor.test"; //$NON-NLS-1$ //$NON-NLS-2$
        TeamForgeData teamForge = new TeamForgeData();
        teamForge.getUsers().add(teamForgeUser("connector", "right")); //$NON-NLS-1$ //$NON-NLS-2$
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
        CcfEditor editor = openEditor();
        List<Text> texts = texts(editor);
        texts.get(0).setText(teamForgeUrl);
        texts.get(2).setText("wrong"); //$NON-NLS-1$
        List<String> report = ui.answer(Messages.CcfSystemEditorPage_18, shell -> press(button(shell, IDialogConstants.OK_LABEL)));

        // Pressing the button labelled Messages.CcfSystemEditorPage_14 on the active page starts
        // the check whose outcome the report handler answers with OK.
        press(button((Composite) editor.getActivePageInstance().getPartControl(), Messages.CcfSystemEditorPage_14));

        boolean failureShown = false;
        for (String text : report) {
            // A single report line starting with Messages.CcfSystemEditorPage_22 is enough; the |=
            // keeps the flag true once any line matched, and the failure message prints the whole
            // report.
            failureShown |= text.startsWith(Messages.CcfSystemEditorPage_22);
        }
        assertTrue(report.toString(), failureShown);
    }

    /** J7 on two sites at once: the core properties of the first site's core do not reach the second's editor. */
    @Test
    public void eachSiteGetsTheCorePropertiesOfItsOwnCore() throws Throwable {
        // The first master holds one core property, while setUp's master holds none.
        String url = SiteTestSupport.newUrl("cores"); //$NON-NLS-1$
        writeCoreMaster(url, new String[] { "ccf.core.example", "1" }); //$NON-NLS-1$ //$NON-NLS-2$
        CcfLandscapeSite cores = new CcfLandscapeSite();
        cores.setSiteUrl(url);
        ui.refuseOtherDialogs();

        // The action runs with both sites; the editor left active belongs to site, the last one
        // passed, so its input must carry no core properties even though the other master has one.
        assertTrue(run(new EditLandscapeAction(), cores, site));

        CcfEditorInput input = (CcfEditorInput) page.getActiveEditor().getEditorInput();
        assertEquals("Editor test landscape", input.getLandscape().getName()); //$NON-NLS-1$
        assertNull(input.getForwardCoreProperties());
    }

    @Test
    public void savingTheTeamForgePageCreatesAMissingUrlSettingForTeamForge() throws Exception {
        // Renaming every participant setting leaves the master without a setting named
        // TF_URL_CONFIG, so the save has to create it.
        for (ParticipantConfig config : client.getParticipantConfigs(true)) {
            config.setName("ccf.participant.tf.old"); //$NON-NLS-1$
            client.updateParticipantConfig(config);
        }
        CcfEditor editor = openEditor();
        texts(editor).get(0).setText("http://tf-new.editor.test"); //$NON-NLS-1$

        editor.doSave(new NullProgressMonitor());

        for (ParticipantConfig config : client.getParticipantConfigs(true)) {
            if (config.getName().equals(TF_URL_CONFIG)) {
                // The created URL setting has to belong to the TF participant, not to the QC one.
                assertEquals("TF", config.getParticipant().getSystemKind()); //$NON-NLS-1$
            }
        }
        assertEquals("http://tf-new.editor.test", participantConfig(TF_URL_CONFIG)); //$NON-NLS-1$
    }

    /**
     * The forward behaviour page of a landscape whose directions have no start flag saves twice in a
     * row, and Restore Default Settings, also beside a property without a default, marks the
     * restored values for saving.
     */
    @Test
    public void theBehaviorPageSavesAndRestoresDefaults() throws Exception {
        ui.refuseOtherDialogs();
        String url = "http://behavior" + System.nanoTime() + ".editor.test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
        // Three properties: a check flag defaulting to true, a text property with no default
        // (null), and a count defaulting to 300.
        writeCoreMaster(url, new String[] { "ccf.flag", "true" }, new String[] { "ccf.text", null }, //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                new String[] { "ccf.count", "300" }); //$NON-NLS-1$ //$NON-NLS-2$
        // The site now points at the master just written instead of setUp's, so the editor shows
        // that master's landscape.
        site.setSiteUrl(url);
        CcfEditor editor = openEditor();
        // writeCoreMaster stores no participant settings, so the TF page opens with an empty URL
        // field; it is filled before moving to the forward behaviour page.
        texts(editor).get(0).setText("http://tf.editor.test"); //$NON-NLS-1$
        editor.setActivePage("forwardBehavior"); //$NON-NLS-1$
        Composite body = (Composite) editor.getActivePageInstance().getPartControl();
        // A separate client for the new master, since the client field still addresses setUp's
        // master.
        CcfMasterClient master = CcfMasterClient.getClient(null, url, null, "admin", "admin"); //$NON-NLS-1$ //$NON-NLS-2$

        // The check button is found by the property's label, which writeCoreMaster sets to the
        // property name; pressing it flips the default true, giving false after the save.
        press(button(body, "ccf.flag")); //$NON-NLS-1$
        // The Text at index 1 is the one the save stores as ccf.count, as the assertions below
        // show.
        find(body, Text.class).get(1).setText("5"); //$NON-NLS-1$
        editor.doSave(new NullProgressMonitor());
        assertEquals("false", forwardConfig(master, "ccf.flag")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("5", forwardConfig(master, "ccf.count")); //$NON-NLS-1$ //$NON-NLS-2$
        // Restoring defaults must make the editor dirty, otherwise doSave would leave the false
        // and 5 written by the first save in place.
        press(button(body, "Restore Default Settings")); //$NON-NLS-1$
        assertTrue(editor.isDirty());
        editor.doSave(new NullProgressMonitor());
        assertEquals("true", forwardConfig(master, "ccf.flag")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("300", forwardConfig(master, "ccf.count")); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private CcfEditor openEditor() {
        // The editor opened for site becomes the active editor, which is what the cast relies on.
        assertTrue(run(new EditLandscapeAction(), site));
        return (CcfEditor) page.getActiveEditor();
    }

    /** A participant described by its system id, in UTC (the editor shows both). */
    private static Participant participant(String systemId, String kind) {
        Participant participant = SiteTestSupport.participant(systemId, kind);
        participant.setDescription(systemId);
        participant.setTimezone("UTC"); //$NON-NLS-1$
        return participant;
    }

    /**
     * Returns the value of the first participant setting with this name, whichever participant
     * owns it, or null when none has it.
     */
    private String participantConfig(String name) throws Exception {
        for (ParticipantConfig config : client.getParticipantConfigs(true)) {
            if (config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }

    /**
     * Returns the value of the first landscape setting with this name, or null when none has it.
     */
    private String landscapeConfig(String name) throws Exception {
        for (LandscapeConfig config : client.getLandscapeConfigs(true)) {
            if (config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }

    /**
     * Writes a master whose TF/QC landscape, with both directions without a start flag, runs a
     * core that has core properties, each given as its name and default.
     */
    private static void writeCoreMaster(String url, String[]... properties) throws Exception {
        MasterData data = new MasterData();
        data.setCapabilities(new Capabilities());
        // The master reports a core version in its capabilities alongside the core properties.
        data.getCapabilities().setCoreVersion(new Version(2, 0, 20, "")); //$NON-NLS-1$
        Landscape landscape = new Landscape();
        landscape.setTeamForge(participant("TeamForge", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(participant("Quality Center", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        // Both participants are stored in the master data as well as referenced by the landscape.
        data.getParticipants().addAll(List.of(landscape.getTeamForge(), landscape.getParticipant()));
        data.getLandscapes().add(landscape);
        for (Directions kind : Directions.values()) {
            Direction direction = new Direction();
            direction.setLandscape(landscape);
            direction.setDirections(kind);
            data.getDirections().add(direction);
        }
        for (String[] property : properties) {
            CcfCoreProperty coreProperty = new CcfCoreProperty();
            coreProperty.setName(property[0]);
            // The label equals the name, so a property's check button can be found by the property
            // name.
            coreProperty.setLabelName(property[0]);
            coreProperty.setValue(property[1]);
            coreProperty.setCategory("coreSettings"); //$NON-NLS-1$
            data.getCcfCoreProperties().add(coreProperty);
        }
        SiteTestSupport.writeMaster(url, data);
    }

    /** The stored value of a forward direction setting. */
    private static String forwardConfig(CcfMasterClient master, String name) throws Exception {
        // Only the setting of the FORWARD direction counts; the same name on the reverse direction
        // is skipped, and null comes back when neither matches.
        for (DirectionConfig config : master.getDirectionConfigs(true)) {
            if (config.getName().equals(name) && config.getDirection().getDirections().equals(Directions.FORWARD)) {
                return config.getVal();
            }
        }
        return null;
    }

    /** The text fields of the active (TeamForge) page: URL, user, password. */
    private static List<Text> texts(CcfEditor editor) {
        return find((Composite) editor.getActivePageInstance().getPartControl(), Text.class);
    }
}
