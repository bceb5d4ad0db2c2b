package com.galroto.ccf.ui.tests;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.intro.IIntroManager;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.EditLandscapeAction;
import com.galroto.ccf.ui.editors.CcfEditor;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.UserData;

/**
 * J7: the landscape editor, opened through EditLandscapeAction on a landscape site whose master
 * data the test wrote, edited on its TeamForge connection page and saved to the master.
 */
public class CcfEditorTest {

    private static final String TF_URL_CONFIG = "ccf.participant.tf.url"; //$NON-NLS-1$
    private static final String TF_USER_CONFIG = "ccf.landscape.tf.username"; //$NON-NLS-1$
    private static final String TF_PASSWORD_CONFIG = "ccf.landscape.tf.password"; //$NON-NLS-1$

    private static int count;

    private CcfMasterClient client;
    private CcfLandscapeSite site;
    private IWorkbenchPage page;

    @Before
    public void setUp() throws Exception {
        IIntroManager intro = PlatformUI.getWorkbench().getIntroManager();
        if (intro.getIntro() != null) {
            intro.closeIntro(intro.getIntro());
        }
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        String masterUrl = "http://master" + System.currentTimeMillis() + "-" + (++count) + ".editor.test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        client = CcfMasterClient.getClient(null, masterUrl, null, "admin", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
        Participant tf = client.createParticipant(participant("TeamForge", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        Participant qc = client.createParticipant(participant("Quality Center", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = new Landscape();
        landscape.setName("Editor test landscape"); //$NON-NLS-1$
        landscape.setTeamForge(tf);
        landscape.setParticipant(qc);
        landscape = client.createLandscape(landscape);
        LandscapeConfig user = new LandscapeConfig();
        user.setLandscape(landscape);
        user.setName(TF_USER_CONFIG);
        user.setVal("connector"); //$NON-NLS-1$
        client.createLandscapeConfig(user);
        ParticipantConfig url = new ParticipantConfig();
        url.setParticipant(tf);
        url.setName(TF_URL_CONFIG);
        url.setVal("http://tf-before.editor.test"); //$NON-NLS-1$
        client.createParticipantConfig(url);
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
    public void tearDown() {
        page.closeAllEditors(false);
    }

    @Test
    public void savingWritesTheChangedConnectionSettingsToTheMaster() throws Exception {
        CcfEditor editor = openEditor();
        List<Text> texts = texts(editor);
        texts.get(0).setText("http://tf-after.editor.test"); //$NON-NLS-1$
        texts.get(2).setText("secret"); //$NON-NLS-1$
        assertTrue(editor.isDirty());

        editor.doSave(new NullProgressMonitor());

        assertFalse(editor.isDirty());
        assertEquals("http://tf-after.editor.test", participantConfig(TF_URL_CONFIG)); //$NON-NLS-1$
        String storedPassword = landscapeConfig(TF_PASSWORD_CONFIG);
        assertNotEquals("secret", storedPassword); //$NON-NLS-1$
        assertEquals("secret", Activator.decodePassword(storedPassword)); //$NON-NLS-1$
    }

    @Test
    public void savingAStaleCopyAsksToReloadAndThenSaves() throws Exception {
        CcfEditor editor = openEditor();
        texts(editor).get(0).setText("http://tf-after.editor.test"); //$NON-NLS-1$
        // Someone else changes the landscape on the master meanwhile.
        for (LandscapeConfig config : client.getLandscapeConfigs(true)) {
            if (config.getName().equals(TF_USER_CONFIG)) {
                config.setVal("changed elsewhere"); //$NON-NLS-1$
                client.updateLandscapeConfig(config);
            }
        }
        List<String> question = answer(Messages.CcfSystemEditorPage_23, IDialogConstants.YES_LABEL);

        editor.doSave(new NullProgressMonitor());

        assertTrue(question.contains(Messages.CcfSystemEditorPage_24));
        assertFalse(editor.isDirty());
        assertEquals("http://tf-after.editor.test", participantConfig(TF_URL_CONFIG)); //$NON-NLS-1$
    }

    @Test
    public void aFailingTeamForgeLoginIsReported() throws Exception {
        String teamForgeUrl = "http://tf" + System.currentTimeMillis() + ".editor.test"; //$NON-NLS-1$ //$NON-NLS-2$
        TeamForgeData teamForge = new TeamForgeData();
        UserData user = new UserData();
        user.setUsername("connector"); //$NON-NLS-1$
        user.setPassword("right"); //$NON-NLS-1$
        teamForge.getUsers().add(user);
        File file = TeamForgeServer.getDataFile(teamForgeUrl);
        file.getParentFile().mkdirs();
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(TeamForgeServer.class.getClassLoader());
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
            encoder.writeObject(teamForge);
        } finally {
            thread.setContextClassLoader(previous);
        }
        CcfEditor editor = openEditor();
        List<Text> texts = texts(editor);
        texts.get(0).setText(teamForgeUrl);
        texts.get(2).setText("wrong"); //$NON-NLS-1$
        List<String> report = answer(Messages.CcfSystemEditorPage_18, IDialogConstants.OK_LABEL);

        for (Control control : controls(editor.getActivePageInstance().getPartControl())) {
            if (control instanceof Button && Messages.CcfSystemEditorPage_14.equals(((Button) control).getText())) {
                control.notifyListeners(SWT.Selection, new Event());
            }
        }

        boolean failureShown = false;
        for (String text : report) {
            failureShown |= text.startsWith(Messages.CcfSystemEditorPage_22);
        }
        assertTrue(report.toString(), failureShown);
    }

    private CcfEditor openEditor() {
        EditLandscapeAction action = new EditLandscapeAction();
        IAction proxy = new Action() {
            // the menu entry the action delegate runs for
        };
        action.selectionChanged(proxy, new StructuredSelection(site));
        assertTrue(proxy.isEnabled());
        action.run(proxy);
        return (CcfEditor) page.getActiveEditor();
    }

    private static Participant participant(String systemId, String kind) {
        Participant participant = new Participant();
        participant.setSystemId(systemId);
        participant.setDescription(systemId);
        participant.setSystemKind(kind);
        participant.setTimezone("UTC"); //$NON-NLS-1$
        return participant;
    }

    private String participantConfig(String name) throws Exception {
        for (ParticipantConfig config : client.getParticipantConfigs(true)) {
            if (config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }

    private String landscapeConfig(String name) throws Exception {
        for (LandscapeConfig config : client.getLandscapeConfigs(true)) {
            if (config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }

    /** The text fields of the active (TeamForge) page: URL, user, password. */
    private static List<Text> texts(CcfEditor editor) {
        List<Text> texts = new ArrayList<Text>();
        for (Control control : controls(editor.getActivePageInstance().getPartControl())) {
            if (control instanceof Text) {
                texts.add((Text) control);
            }
        }
        return texts;
    }

    private static List<Control> controls(Control root) {
        List<Control> all = new ArrayList<Control>();
        all.add(root);
        if (root instanceof Composite) {
            for (Control child : ((Composite) root).getChildren()) {
                all.addAll(controls(child));
            }
        }
        return all;
    }

    /**
     * Waits for the shell titled title, presses its button labelled button and returns the texts
     * of its labels (filled once the shell was answered).
     */
    private static List<String> answer(final String title, final String button) {
        final List<String> texts = new ArrayList<String>();
        final Display display = Display.getCurrent();
        display.timerExec(200, new Runnable() {
            private int tries;

            public void run() {
                for (Shell shell : display.getShells()) {
                    if (shell.isVisible() && title.equals(shell.getText())) {
                        Button found = null;
                        for (Control control : controls(shell)) {
                            if (control instanceof Label) {
                                texts.add(((Label) control).getText());
                            } else if (control instanceof Button && button.equals(((Button) control).getText())) {
                                found = (Button) control;
                            }
                        }
                        found.notifyListeners(SWT.Selection, new Event());
                        return;
                    }
                }
                if (++tries < 100) {
                    display.timerExec(200, this);
                }
            }
        });
        return texts;
    }
}
