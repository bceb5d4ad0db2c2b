/*
 * Builds master data with one landscape, its forward direction and a log file, and writes it to a
 * master at a URL unique to each test instance. Each test then finds the log file node in the
 * landscape's site tree and drives the log actions against it. It checks the text editor copy, the
 * polling console's colours and buffer limit, closing from the toolbar, and the console view's
 * drop-down. The preference store is shared by every test, so tearDown resets the keys the tests
 * change and closes the editors. After any change to `data`, call save() again so the master
 * serves it.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;

import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.SubContributionItem;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.console.ConsolePlugin;
import org.eclipse.ui.console.IConsole;
import org.eclipse.ui.console.IConsoleConstants;
import org.eclipse.ui.console.IConsoleDocumentPartitioner;
import org.eclipse.ui.console.IConsoleManager;
import org.eclipse.ui.console.IConsoleView;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.LogFileSite;
import com.galroto.ccf.ui.LogsSite;
import com.galroto.ccf.ui.actions.LogFileAction;
import com.galroto.ccf.ui.actions.LogFileEditorAction;
import com.galroto.ccf.ui.console.CcfConsole;
import com.galroto.ccf.ui.console.CloseConsoleAction;
import com.galroto.desktop.IGalroToSite;

/**
 * J9, J10 and J53: a log file of a stand-in master's forward core, listed under the landscape's
 * "Logs" node, opened in the text editor and followed in a console.
 */
public class LogsConsoleTest {

    /**
     * One line per level, each ending in a newline, because the tests compare whole documents to
     * this string. With pref_max_lines at 2, the five lines come back as pages of 2, 2 and 1, so
     * the last page is a partial one.
     */
    private static final String LOG = "STATUS started\nINFO reading\nWARN slow\nERROR failed\nFATAL stopped\n"; //$NON-NLS-1$

    /**
     * nanoTime keeps each instance's master apart, and the URL's host reappears in the folder name
     * checked in the first test.
     */
    private final String url = "http://logs" + System.nanoTime() + ".test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
    /**
     * Plug-in preferences read by the log actions and the console; changes here outlive the test
     * unless tearDown resets them.
     */
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private IWorkbenchPage page;
    /**
     * The model that save() writes to the master at `url`; it is set up once per test and changed
     * again in the console test.
     */
    private MasterData data;
    private LogFile logFile;

    @Before
    public void setUp() throws Exception {
        // The editor and console view are looked up on this page, and tearDown closes its editors.
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        data = new MasterData();
        Landscape landscape = new Landscape();
        landscape.setId(1);
        landscape.setName("Logs landscape"); //$NON-NLS-1$
        // "plug7" and the FORWARD direction make up the "_plug7_FORWARD" suffix of the download
        // folder checked in the first test.
        landscape.setPlugId("plug7"); //$NON-NLS-1$
        landscape.setTeamForge(participant(2, "TF")); //$NON-NLS-1$
        landscape.setParticipant(participant(3, "QC")); //$NON-NLS-1$
        data.getLandscapes().add(landscape);
        Direction forward = new Direction();
        forward.setId(4);
        // logFileSite() asserts that the first child of the Logs node is this forward direction.
        forward.setDirections(Directions.FORWARD);
        forward.setLandscape(landscape);
        data.getDirections().add(forward);
        logFile = new LogFile();
        logFile.setName("ccf.log"); //$NON-NLS-1$
        logFile.setDirection(forward);
        logFile.setContents(LOG);
        data.getLogFiles().add(logFile);
        // Publishes the model; nothing is visible to the site tree or the actions before this
        // call.
        save();
    }

    @After
    public void tearDown() {
        // false closes without prompting to save, so no dialog blocks the next test.
        page.closeAllEditors(false);
        // Only these three keys are reset here; the info colour changed in the reload test is
        // reset inside that test.
        for (String key : new String[] { "pref_max_lines", "pref_polling_interval", "pref_console_buffer_size" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            store.setToDefault(key);
        }
    }

    /** J9: the log is fetched in pages of pref_max_lines lines and shown read-only in the text editor. */
    @Test
    public void opensTheWholeLogInTheTextEditor() throws Exception {
        // Two lines per page, so the five-line log needs three fetches that must be joined without
        // loss or repeats.
        store.setValue("pref_max_lines", 2); //$NON-NLS-1$
        run(new LogFileEditorAction(), logFileSite());

        ITextEditor editor = (ITextEditor) page.getActiveEditor();
        // Equality with LOG proves the pages were joined in order, each line once.
        assertEquals(LOG, editor.getDocumentProvider().getDocument(editor.getEditorInput()).get());
        File file = new File(((IURIEditorInput) editor.getEditorInput()).getURI());
        // For a host such as logs123.test the folder must be named logs123.test_plug7_FORWARD,
        // which keeps logs of other masters, plugs and directions apart.
        assertEquals(new URL(url).getHost() + "_plug7_FORWARD", file.getParentFile().getName()); //$NON-NLS-1$
        assertEquals("ccf.log", file.getName()); //$NON-NLS-1$
        // The downloaded copy has no owner write bit, so it is read-only on disk as well.
        // getPosixFilePermissions throws UnsupportedOperationException on a file system without
        // POSIX attributes.
        assertFalse(Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE));
    }

    /**
     * J10: the console shows the log coloured by level, polls the master for new lines, takes its
     * buffer limit from the preferences and is closed from its toolbar.
     */
    @Test
    public void followsTheLogInAConsoleUntilClosedFromItsToolbar() throws Exception {
        // A short poll interval so the line added later in this test is picked up within waitFor's
        // wait.
        store.setValue("pref_polling_interval", 1); //$NON-NLS-1$
        run(new LogFileAction(), logFileSite());
        IConsoleManager manager = ConsolePlugin.getDefault().getConsoleManager();
        CcfConsole console = null;
        // Scans every console and keeps the last CcfConsole whose name starts with the log's name
        // and landscape.
        for (IConsole candidate : manager.getConsoles()) {
            if (candidate instanceof CcfConsole && candidate.getName().startsWith("ccf.log (Logs landscape")) { //$NON-NLS-1$
                console = (CcfConsole) candidate;
            }
        }
        assertNotNull(console);
        // An effectively final copy that the lambdas below can capture.
        CcfConsole shown = console;
        // The last line of LOG arriving shows the first fetch is complete before the colours are
        // read.
        waitFor(() -> shown.getDocument().get().contains("FATAL stopped")); //$NON-NLS-1$
        assertEquals(rgb("pref_error_color"), colour(console, "ERROR failed")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(rgb("pref_status_color"), colour(console, "STATUS started")); //$NON-NLS-1$ //$NON-NLS-2$
        // The buffer limit starts at the preference value and follows a change to it without
        // reopening the console.
        assertEquals(store.getInt("pref_console_buffer_size"), console.getHighWaterMark()); //$NON-NLS-1$
        store.setValue("pref_console_buffer_size", 20000); //$NON-NLS-1$
        assertEquals(20000, console.getHighWaterMark());

        // Appends a line and republishes it, so only polling can bring "ERROR again" into the
        // console.
        logFile.setContents(LOG + "ERROR again\n"); //$NON-NLS-1$
        save();
        waitFor(() -> shown.getDocument().get().contains("ERROR again")); //$NON-NLS-1$

        IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
        // The view may first show another console, and the toolbar holds this console's page
        // actions only once it shows this one.
        waitFor(() -> view.getConsole() == shown);
        IAction close = null;
        // Page actions reach the view toolbar wrapped in SubContributionItem, which action()
        // unwraps.
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            IAction candidate = action(item);
            if (candidate instanceof CloseConsoleAction) {
                close = candidate;
            }
        }
        assertNotNull(close);
        close.run();
        // Closing removes the console both from the console manager and from CcfConsole's own
        // consoles map.
        assertFalse(Arrays.asList(manager.getConsoles()).contains(console));
        assertFalse(CcfConsole.consoles.containsValue(console));
    }

    /** J53: the console view's "Open Console" drop-down offers the plug-in's console entry. */
    @Test
    public void theOpenConsoleMenuOffersTheConnectorConsole() throws Exception {
        IConsoleView view = (IConsoleView) page.showView(IConsoleConstants.ID_CONSOLE_VIEW);
        // Console count before the menu entry is chosen.
        int consoles = ConsolePlugin.getDefault().getConsoleManager().getConsoles().length;
        MenuItem entry = null;
        Shell shell = view.getSite().getShell();
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            IAction candidate = action(item);
            // Drop-down tool items are backed by actions that also implement IMenuCreator; getMenu
            // builds the menu that would open.
            if (candidate instanceof IMenuCreator) {
                // the drop-down that the tool item opens
                Menu menu = ((IMenuCreator) candidate).getMenu(shell);
                for (MenuItem menuItem : menu.getItems()) {
                    // Matched on the end of the label, and the last matching item is kept.
                    if (menuItem.getText().endsWith("Connector Console")) { //$NON-NLS-1$
                        entry = menuItem;
                    }
                }
            }
        }
        assertNotNull(entry);
        // Sends a plain selection event, as a click would.
        entry.notifyListeners(SWT.Selection, new Event());
        // Choosing the entry leaves the number of consoles unchanged.
        assertEquals(consoles, ConsolePlugin.getDefault().getConsoleManager().getConsoles().length);
    }

    /**
     * Lines logged before the console is shown come first; a colour change shows the log anew,
     * once.
     */
    @Test
    public void showsEarlierLinesAndReloadsWithoutRepeating() throws Exception {
        LogFileSite site = logFileSite();
        // Gets the console for the site before the action shows it, so "logged before" is written
        // first.
        CcfConsole console = CcfConsole.getConsole(site);
        console.logInfo("logged before"); //$NON-NLS-1$
        run(new LogFileAction(), site);
        waitFor(() -> console.getDocument().get().contains("FATAL stopped")); //$NON-NLS-1$
        // The earlier line stays at the start, ahead of the fetched log.
        assertTrue(console.getDocument().get().startsWith("logged before\n")); //$NON-NLS-1$
        // A new info colour makes the console show the log anew. The expected document is exactly
        // LOG: "logged before" is gone and no line appears twice.
        PreferenceConverter.setValue(store, "pref_info_color", new RGB(0, 128, 0)); //$NON-NLS-1$
        try {
            waitFor(() -> console.getDocument().get().equals(LOG));
        } finally {
            // Done in finally so a timeout neither leaves the console open nor the colour changed
            // for other tests.
            new CloseConsoleAction(console).run();
            store.setToDefault("pref_info_color"); //$NON-NLS-1$
        }
    }

    /** The log file node below Logs ▸ forward logs, built as the sites tree builds it. */
    private LogFileSite logFileSite() {
        // A fresh landscape site for the test URL, with its children built as in the sites tree.
        CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(url);
        for (IGalroToSite logs : landscapeSite.getChildren()) {
            if (logs instanceof LogsSite) {
                // The first child of Logs is taken as the forward logs node and its first child as
                // ccf.log, the only log file in the model.
                IGalroToSite forward = logs.getChildren()[0];
                assertEquals(Directions.FORWARD, ((LogsSite) forward).getDirection());
                return (LogFileSite) forward.getChildren()[0];
            }
        }
        // Reached only when the landscape site has no LogsSite child.
        throw new AssertionError("no Logs node"); //$NON-NLS-1$
    }

    private static Participant participant(long id, String kind) {
        // SiteTestSupport.participant is given the kind for both of its arguments; the id is then
        // set.
        Participant participant = SiteTestSupport.participant(kind, kind);
        participant.setId(id);
        return participant;
    }

    private void save() throws Exception {
        SiteTestSupport.writeMaster(url, data);
    }

    private RGB rgb(String key) {
        return PreferenceConverter.getColor(store, key);
    }

    /** The foreground colour the console gives to a line. */
    private static RGB colour(CcfConsole console, String line) {
        // indexOf finds the first occurrence; a missing line gives -1.
        int offset = console.getDocument().get().indexOf(line);
        IConsoleDocumentPartitioner partitioner = (IConsoleDocumentPartitioner) console.getDocument().getDocumentPartitioner();
        // Style ranges for the line's span; the first range's foreground is the colour the console
        // gave that line.
        StyleRange[] ranges = partitioner.getStyleRanges(offset, line.length());
        return ranges[0].foreground.getRGB();
    }

    /** The action of a toolbar item, also of one a console page contributed. */
    static IAction action(IContributionItem item) {
        // Unwraps items that a console page contributed to the view toolbar.
        if (item instanceof SubContributionItem) {
            item = ((SubContributionItem) item).getInnerItem();
        }
        // Items not backed by an action, such as separators, give null, which callers skip through
        // their instanceof checks.
        return item instanceof ActionContributionItem ? ((ActionContributionItem) item).getAction() : null;
    }
}
