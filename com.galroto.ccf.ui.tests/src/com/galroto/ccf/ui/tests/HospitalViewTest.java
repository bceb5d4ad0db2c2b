/*
 * Tests the hospital view and its delete, replay and cancel-replay actions against master data
 * built in memory. setUp assembles one landscape with apps, mappings and directions under fixed
 * ids in a single MasterData. Each test adds hospital entries with the entry helper and calls save
 * to hand that data to the master at URL. It then opens the view through show and drives an action
 * with a plain IAction. Results are read back through the client of landscapeSite, which points at
 * the same URL. tearDown closes editors and the view, and only then calls ui.check.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.Path;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.ExternalAppSite;
import com.galroto.ccf.ui.ISiteWithHospitalEntries;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.CancelReplayHospitalAction;
import com.galroto.ccf.ui.actions.DeleteHospitalEntryAction;
import com.galroto.ccf.ui.actions.ReplayHospitalAction;
import com.galroto.ccf.ui.views.HospitalView;

/**
 * Hospital jobs: browsing the entries of an app, a mapping and a direction (J39), deleting (J40),
 * replaying and cancelling a replay (J41) and opening a payload (J42), checked in the master's
 * data. App 4 has mapping 6 (forward direction 8, reverse direction 9) and mapping 7 (direction
 * 10); app 5 has mapping 11 (direction 12).
 */
public class HospitalViewTest {

    /**
     * Shared by save and landscapeSite, so the client the site builds reads exactly the data save
     * wrote.
     */
    private static final String URL = "http://hospital.test/master"; //$NON-NLS-1$

    /**
     * Helpers only append to its lists; nothing reaches the master until save runs, so entries
     * added after save stay invisible to the view.
     */
    private MasterData data;
    private Landscape landscape;
    private ExternalApp app;
    private RepositoryMapping mapping;
    /**
     * Direction 8 of mapping 6: the node most tests show, and the only direction errorCode reads
     * from.
     */
    private RepositoryMappingDirection forward;
    private IWorkbenchPage page;
    private CcfLandscapeSite landscapeSite;
    /**
     * Dialogs opened inside an action's run are answered through it; tearDown calls its check
     * after the UI is cleaned up.
     */
    private final UiTestSupport ui = new UiTestSupport();

    @Before
    public void setUp() {
        data = new MasterData();
        landscape = new Landscape();
        // Ids are given explicitly because entry finds its direction by id and errorCode and
        // select match entries by id.
        landscape.setId(3);
        landscape.setName("Landscape"); //$NON-NLS-1$
        landscape.setTeamForge(participant(1, "TF1", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(participant(2, "JIRA", "GENERIC")); //$NON-NLS-1$ //$NON-NLS-2$
        data.getLandscapes().add(landscape);
        app = app(4, "proj1001"); //$NON-NLS-1$
        ExternalApp otherApp = app(5, "proj1002"); //$NON-NLS-1$
        // Mapping 7 also belongs to app 4, so an entry on its direction 10 counts for the app node
        // but not for mapping 6.
        mapping = mapping(6, app);
        RepositoryMapping otherMapping = mapping(7, app);
        forward = direction(8, mapping, Directions.FORWARD);
        direction(9, mapping, Directions.REVERSE);
        direction(10, otherMapping, Directions.FORWARD);
        // Mapping 11 belongs to the other app, so the entry on its direction 12 must appear under
        // no node of app 4.
        direction(12, mapping(11, otherApp), Directions.FORWARD);
        page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
        landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(URL);
        landscapeSite.setUser("admin"); //$NON-NLS-1$
        landscapeSite.setPassword("secret"); //$NON-NLS-1$
    }

    @After
    public void tearDown() throws Throwable {
        page.closeAllEditors(false);
        // The view is hidden when open so the next test starts with a freshly created view;
        // getView returning null means none is open.
        if (HospitalView.getView() != null) {
            page.hideView(HospitalView.getView());
        }
        ui.check();
    }

    @Test
    public void browsesTheEntriesOfAnAppAMappingAndADirection() throws Exception {
        // Entries 20, 21, 22 and 23 sit on directions 8, 9, 10 and 12. App 4 therefore shows 20,
        // 21 and 22 (three rows), mapping 6 shows 20 and 21 (two), and forward direction 8 shows
        // only 20 (one). Entry 20 alone gets an adaptor name, for the column check below.
        entry(20, 8, "error", false).setAdaptorName("TrackerWriter"); //$NON-NLS-1$ //$NON-NLS-2$
        entry(21, 9, "error", false); //$NON-NLS-1$
        entry(22, 10, "error", false); //$NON-NLS-1$
        entry(23, 12, "error", false); //$NON-NLS-1$
        save();
        ExternalAppSite appSite = new ExternalAppSite(landscapeSite, 0, app);
        RepositoryMappingSite mappingSite = new RepositoryMappingSite(mapping, appSite, 0);
        // Later show calls hand the same open view a new node, so the item counts read from this
        // one viewer follow each node in turn.
        TableViewer viewer = show(appSite);
        // The default hospital_columns preference names eight columns.
        assertEquals(8, viewer.getTable().getColumnCount());
        assertEquals(3, viewer.getTable().getItemCount());
        show(mappingSite);
        assertEquals(2, viewer.getTable().getItemCount());
        show(new RepositoryMappingDirectionSite(forward, mappingSite, 0));
        assertEquals(1, viewer.getTable().getItemCount());
        // Column 1 is the adaptor name, as in the default preference.
        assertEquals("TrackerWriter", viewer.getTable().getItem(0).getText(1)); //$NON-NLS-1$
    }

    @Test
    public void deletesTheSelectedEntries() throws Exception {
        entry(20, 8, "error", false); //$NON-NLS-1$
        entry(21, 8, "error", false); //$NON-NLS-1$
        save();
        TableViewer viewer = show(directionSite());
        // The first row is selected in the viewer, and that selection is what selectionChanged
        // hands to the action.
        viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
        DeleteHospitalEntryAction action = new DeleteHospitalEntryAction();
        // A bare Action serves as the IAction whose enabled state selectionChanged sets and which
        // run receives.
        IAction proxy = new Action() { };
        action.selectionChanged(proxy, viewer.getSelection());
        // The answer is queued before run because the confirmation dialog opens inside run.
        ui.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        action.run(proxy);
        // Read from the master, not from data, to prove the delete was written; the table must
        // drop the row as well.
        HospitalEntry[] left = client().getHospitalEntries(forward);
        assertEquals(1, left.length);
        assertEquals(1, viewer.getTable().getItemCount());
    }

    @Test
    public void replaysEntriesAndCancelsAPendingReplay() throws Exception {
        // Entry 20 is open, 21 is already marked for replay, and 22 is reprocessed. These three
        // cases decide which selections enable each action.
        entry(20, 8, "error", false); //$NON-NLS-1$
        entry(21, 8, "replay", false); //$NON-NLS-1$
        entry(22, 8, "error", true); //$NON-NLS-1$
        save();
        TableViewer viewer = show(directionSite());
        IAction proxy = new Action() { };

        // Replay: only entries neither reprocessed nor already marked are enabled and written.
        ReplayHospitalAction replay = new ReplayHospitalAction();
        // Only 21 and 22 are selected, and neither qualifies, so the proxy must be disabled;
        // adding 20 then enables it.
        replay.selectionChanged(proxy, select(viewer, 21, 22));
        assertFalse(proxy.isEnabled());
        replay.selectionChanged(proxy, select(viewer, 20, 21, 22));
        assertTrue(proxy.isEnabled());
        ui.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        replay.run(proxy);
        // Entry 20 is now marked, while reprocessed 22 keeps its code even though it was selected.
        assertEquals("replay", errorCode(20)); //$NON-NLS-1$
        assertEquals("error", errorCode(22)); //$NON-NLS-1$

        // Cancel: only entries marked for replay and not reprocessed.
        CancelReplayHospitalAction cancel = new CancelReplayHospitalAction();
        // Reprocessed 22 alone disables cancel. With all three selected, both 20 (just marked) and
        // 21 (marked from the start) are cancelled, and 22 stays untouched.
        cancel.selectionChanged(proxy, select(viewer, 22));
        assertFalse(proxy.isEnabled());
        cancel.selectionChanged(proxy, select(viewer, 20, 21, 22));
        assertTrue(proxy.isEnabled());
        ui.answer(shell -> press(button(shell, IDialogConstants.OK_LABEL)));
        cancel.run(proxy);
        assertEquals("Replay canceled", errorCode(20)); //$NON-NLS-1$
        assertEquals("Replay canceled", errorCode(21)); //$NON-NLS-1$
        assertEquals("error", errorCode(22)); //$NON-NLS-1$
    }

    @Test
    public void doubleClickOpensThePayload() throws Exception {
        // The generic artifact becomes the payload file's content checked below.
        entry(20, 8, "error", false).setGenericArtifact("<artifact sourceArtifactId=\"artf1\"/>"); //$NON-NLS-1$ //$NON-NLS-2$
        save();
        TableViewer viewer = show(directionSite());
        viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
        // SWT sends DefaultSelection on a double click, so firing it on the table opens the
        // selected entry's payload.
        viewer.getTable().notifyListeners(SWT.DefaultSelection, new Event());
        // The file name carries the entry id 20, and its content must equal the generic artifact
        // when read as UTF-8.
        IFile file = ResourcesPlugin.getWorkspace().getRoot().getFile(
                new Path("Temporary CCF Files/Quarantined Artifacts/Payload20.xml")); //$NON-NLS-1$
        assertTrue(file.exists());
        assertEquals("<artifact sourceArtifactId=\"artf1\"/>", //$NON-NLS-1$
                new String(file.getContents().readAllBytes(), StandardCharsets.UTF_8));
        // Opening the payload must also make an editor on that file the active one.
        assertNotNull(page.getActiveEditor());
        assertEquals("Payload20.xml", page.getActiveEditor().getEditorInput().getName()); //$NON-NLS-1$
    }

    // ---- helpers ----

    private Participant participant(long id, String systemId, String kind) {
        // Wraps SiteTestSupport.participant, adding an id and registering the participant in data.
        Participant participant = SiteTestSupport.participant(systemId, kind);
        participant.setId(id);
        data.getParticipants().add(participant);
        return participant;
    }

    /**
     * The project path is derived from the link id, so proj1001 gives projects.proj1001. The
     * landscape field must already be set, which setUp does first.
     */
    private ExternalApp app(long id, String linkId) {
        ExternalApp app = new ExternalApp();
        app.setId(id);
        app.setLinkId(linkId);
        app.setProjectPath("projects." + linkId); //$NON-NLS-1$
        app.setLandscape(landscape);
        data.getExternalApps().add(app);
        return app;
    }

    /**
     * Both repository ids are derived from the mapping id, so 6 gives planningFolders6 and JIRA-6.
     */
    private RepositoryMapping mapping(long id, ExternalApp app) {
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setId(id);
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId("planningFolders" + id); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("JIRA-" + id); //$NON-NLS-1$
        data.getRepositoryMappings().add(mapping);
        return mapping;
    }

    /**
     * Takes a running direction from SiteTestSupport, gives it the id and registers it in data.
     */
    private RepositoryMappingDirection direction(long id, RepositoryMapping mapping, Directions kind) {
        RepositoryMappingDirection direction = runningDirection(mapping, kind);
        direction.setId(id);
        data.getRepositoryMappingDirections().add(direction);
        return direction;
    }

    /**
     * Must run after setUp has registered the directions. An unknown directionId leaves the entry
     * without a direction, and with duplicate ids the last match wins.
     */
    private HospitalEntry entry(long id, long directionId, String errorCode, boolean reprocessed) {
        HospitalEntry entry = new HospitalEntry();
        entry.setId(id);
        for (RepositoryMappingDirection direction : data.getRepositoryMappingDirections()) {
            if (direction.getId() == directionId) {
                entry.setRepositoryMappingDirection(direction);
            }
        }
        entry.setErrorCode(errorCode);
        entry.setReprocessed(reprocessed);
        data.getHospitalEntries().add(entry);
        return entry;
    }

    private void save() throws Exception {
        SiteTestSupport.writeMaster(URL, data);
    }

    /**
     * Built by landscapeSite, so it talks to URL as admin with password secret.
     */
    private CcfMasterClient client() {
        return landscapeSite.getCcfMasterClient();
    }

    /**
     * Reads the master's entries of the forward direction only, so ids on other directions, or ids
     * never saved, give null.
     */
    private String errorCode(long id) throws Exception {
        for (HospitalEntry entry : client().getHospitalEntries(forward)) {
            if (entry.getId() == id) {
                return entry.getErrorCode();
            }
        }
        return null;
    }

    /**
     * Builds a fresh node chain (app, mapping 6, forward direction) on each call, each node with
     * index 0.
     */
    private RepositoryMappingDirectionSite directionSite() {
        ExternalAppSite appSite = new ExternalAppSite(landscapeSite, 0, app);
        return new RepositoryMappingDirectionSite(forward, new RepositoryMappingSite(mapping, appSite, 0), 0);
    }

    /** Opens the hospital view, hands it a node as if selected in the sites view, returns its table. */
    private TableViewer show(ISiteWithHospitalEntries site) throws Exception {
        // showView opens the view or brings up the one already open, so repeated calls reuse one
        // view and one table.
        HospitalView view = (HospitalView) page.showView(HospitalView.ID);
        view.selectionChanged(null, new StructuredSelection(site));
        // Depends on the view registering its TableViewer as the selection provider of its site.
        return (TableViewer) view.getSite().getSelectionProvider();
    }

    /** Selects the shown entries with these ids in the view and returns the selection. */
    private static IStructuredSelection select(TableViewer viewer, long... ids) {
        // Rows are scanned in displayed order, and ids without a shown row are skipped;
        // select(viewer, 22) on a table lacking 22 therefore yields an empty selection.
        java.util.List<Object> selected = new java.util.ArrayList<Object>();
        for (int i = 0; i < viewer.getTable().getItemCount(); i++) {
            HospitalEntry entry = (HospitalEntry) viewer.getElementAt(i);
            for (long id : ids) {
                if (entry.getId() == id) {
                    selected.add(entry);
                }
            }
        }
        // Returns what the viewer actually holds after setSelection, not the collected list.
        viewer.setSelection(new StructuredSelection(selected));
        return viewer.getStructuredSelection();
    }
}
