package com.galroto.ccf.ui.tests;

import static org.junit.Assert.assertEquals;

import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.desktop.GalroToCredentialsStore;
import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.osgi.service.prefs.Preferences;

/**
 * Stand-in data, stored sites, tree labels and dialog answering of the site tests.
 */
class SiteTestSupport {

    private static int count;

    /** An answer to a dialog. */
    interface Answer {
        void answer(Shell shell) throws Exception;
    }

    private final List<String> titles = new ArrayList<String>();
    private final List<Answer> answers = new ArrayList<Answer>();
    private final Set<Shell> answered = new HashSet<Shell>();
    private final List<String> descriptions = new ArrayList<String>();
    private boolean polling;
    private Throwable failure;

    /** A new master URL; it contains "CCFMaster" as the base URL of a TeamForge integration does. */
    static String newUrl(String name) {
        return "http://" + name + System.currentTimeMillis() + "-" + (++count) + ".sites.test/CCFMaster"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** Writes the data file of the stand-in master at url. */
    static void writeMaster(String url, MasterData data) throws Exception {
        String dir = System.getProperty("galroto.stubs.dir", //$NON-NLS-1$
                System.getProperty("user.home") + File.separator + ".galroto-stubs"); //$NON-NLS-1$ //$NON-NLS-2$
        write(new File(dir, "master-" + url.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml"), data); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** Writes the data file of the stand-in TeamForge server at url. */
    static void writeTeamForge(String url, TeamForgeData data) throws Exception {
        write(TeamForgeServer.getDataFile(url), data);
    }

    private static void write(File file, Object data) throws Exception {
        file.getParentFile().mkdirs();
        Thread thread = Thread.currentThread();
        ClassLoader old = thread.getContextClassLoader();
        thread.setContextClassLoader(data.getClass().getClassLoader());
        try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(file))) {
            encoder.writeObject(data);
        } finally {
            thread.setContextClassLoader(old);
        }
    }

    /** Stores a site as the plug-in keeps it (removed again by {@link #finish()}). */
    void storeSite(String description, String url, String user, String password) throws Exception {
        Preferences node = CcfLandscapeSite.getParentPreferences().node(description);
        node.put("url", url); //$NON-NLS-1$
        node.put("user", user); //$NON-NLS-1$
        node.flush();
        GalroToCredentialsStore.getInstance().setPassword(
                com.galroto.desktop.Activator.getAuthorizationNodeName(url, user), password, false);
        removeLater(description);
    }

    /** Removes the site of that description in {@link #finish()}. */
    void removeLater(String description) {
        descriptions.add(description);
    }

    /** The site of that description as the plug-in's site provider lists it, or null. */
    static CcfLandscapeSite listed(String description) {
        return find(new CcfSiteProvider().getSites(), description);
    }

    /** The site of that description among sites, or null. */
    static CcfLandscapeSite find(IGalroToSite[] sites, String description) {
        for (IGalroToSite site : sites) {
            if (description.equals(site.getText())) {
                return (CcfLandscapeSite) site;
            }
        }
        return null;
    }

    /** Whether a site of that description is stored. */
    static boolean stored(String description) throws Exception {
        return CcfLandscapeSite.getParentPreferences().nodeExists(description);
    }

    /** The labels of a node's children, as the sites view shows them. */
    static List<String> labels(IGalroToSite site) {
        List<String> labels = new ArrayList<String>();
        for (IGalroToSite child : site.getChildren()) {
            labels.add(child.getText());
        }
        return labels;
    }

    /** The child of a node with that label. */
    static IGalroToSite child(IGalroToSite site, String label) {
        for (IGalroToSite child : site.getChildren()) {
            if (label.equals(child.getText())) {
                return child;
            }
        }
        throw new AssertionError(label + " not in " + labels(site)); //$NON-NLS-1$
    }

    /** The texts of the labels of a dialog, joined by new lines. */
    static String labelText(Composite shell) {
        StringBuilder text = new StringBuilder();
        for (Label label : FieldMappingTestSupport.find(shell, Label.class)) {
            text.append(label.getText()).append('\n');
        }
        return text.toString();
    }

    /** Queues the answer to the next dialog titled title that has not been answered yet. */
    void answer(String title, Answer answer) {
        titles.add(title);
        answers.add(answer);
        if (!polling) {
            polling = true;
            Display.getCurrent().timerExec(200, poll);
        }
    }

    private final Runnable poll = new Runnable() {
        public void run() {
            if (titles.isEmpty()) {
                polling = false;
                return;
            }
            Display display = Display.getCurrent();
            for (Shell shell : display.getShells()) {
                if (shell.isVisible() && shell.getData() instanceof Window && !answered.contains(shell)
                        && titles.get(0).equals(shell.getText())) {
                    answered.add(shell);
                    titles.remove(0);
                    Answer answer = answers.remove(0);
                    // keeps polling while the answer runs, for the dialogs it opens
                    display.timerExec(200, this);
                    try {
                        answer.answer(shell);
                    } catch (Throwable t) {
                        if (failure == null) {
                            failure = t;
                        }
                        if (!shell.isDisposed()) {
                            shell.close();
                        }
                    }
                    return;
                }
            }
            display.timerExec(200, this);
        }
    };

    /** Stops answering; rethrows a failed answer and fails when a queued dialog never opened. */
    void check() throws Throwable {
        List<String> missing = new ArrayList<String>(titles);
        titles.clear();
        answers.clear();
        if (failure != null) {
            Throwable t = failure;
            failure = null;
            throw t;
        }
        assertEquals("dialogs that did not open", new ArrayList<String>(), missing); //$NON-NLS-1$
    }

    /** Removes the stored sites, then {@link #check()}. */
    void finish() throws Throwable {
        for (String description : descriptions) {
            if (stored(description)) {
                CcfLandscapeSite.getParentPreferences().node(description).removeNode();
            }
        }
        CcfLandscapeSite.getParentPreferences().flush();
        check();
    }
}
