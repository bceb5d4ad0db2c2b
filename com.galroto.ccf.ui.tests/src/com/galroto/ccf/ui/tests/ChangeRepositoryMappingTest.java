/*
 * Tests ChangeRepositoryMappingAction and ResetSynchronizationStatusAction. Each test builds its
 * own RepositoryMappingWizardTest.MappingData for a participant kind, creates repository mappings
 * with directions, and calls data.run with an action, a handler that drives the dialog's shell,
 * and the direction sites chosen through directionSite. Afterwards each test reads the directions
 * back through data.client and checks the stored tracker, external app, policy, field mapping,
 * reset version and timestamp, or status. No state is shared between tests apart from the
 * preference store value that changesTrackerPolicyAndFieldMapping resets in finally.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.directionSite;
import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.ChangeRepositoryMappingAction;
import com.galroto.ccf.ui.actions.ResetSynchronizationStatusAction;
import com.galroto.ccf.ui.swp.PbiRepositoryMappingSite;
import com.galroto.ccf.ui.swp.ScrumWorksCcfParticipant;
import com.galroto.ccf.ui.tests.RepositoryMappingWizardTest.MappingData;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.TrackerData;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.DialogSettings;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.DateTime;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

/**
 * J13 and J17: changing and resetting repository mapping directions.
 */
public class ChangeRepositoryMappingTest {

    /**
     * J13: another tracker and conflict policy for a running ScrumWorks backlog direction. The
     * direction moves to a new mapping, its core field mapping becomes active and it runs again.
     */
    @Test
    public void changesTrackerPolicyAndFieldMapping() throws Throwable {
        MappingData data = new MappingData("SWP"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("Prod(1)-PBI", Directions.FORWARD); //$NON-NLS-1$
        RepositoryMappingDirection direction = data.direction(mapping, Directions.FORWARD);
        // A custom XSLT mapping scoped to the direction is made active first, so the test can see
        // it replaced by the core template after the change.
        direction.setActiveFieldMapping(data.client.createFieldMapping(fieldMapping("Custom", //$NON-NLS-1$
                FieldMappingKind.CUSTOM_XSLT, FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, direction)));
        data.client.updateRepositoryMappingDirection(direction);
        IPreferenceStore store = Activator.getDefault().getPreferenceStore();
        // pref_reset_delay is set to 0 only for this action run; finally restores the default, so
        // other tests see the default even if the run fails.
        store.setValue("pref_reset_delay", 0); //$NON-NLS-1$
        try {
            data.run(new ChangeRepositoryMappingAction(), shell -> {
                // The first Text of the dialog is the tracker field, as in the other change tests.
                type(find(shell, Text.class).get(0), "tracker1002"); //$NON-NLS-1$
                List<Combo> combos = find(shell, Combo.class);
                // The last combo is the conflict policy; this label is stored as
                // quarantineArtifact, as asserted below.
                select(combos.get(combos.size() - 1), "Store artifact in hospital"); //$NON-NLS-1$
                press(button(shell, IDialogConstants.OK_LABEL));
            }, directionSite(new PbiRepositoryMappingSite(mapping, data.landscapeSite, 0), Directions.FORWARD));
        } finally {
            store.setToDefault("pref_reset_delay"); //$NON-NLS-1$
        }
        RepositoryMappingDirection changed = data.client.getRepositoryMappingDirection(direction.getId());
        // The direction returns to RUNNING only after the action has finished, so the status is
        // polled up to 50 times, 100 ms apart, about 5 seconds in all; the assertion after the
        // loop reports the last status seen.
        for (int i = 0; i < 50 && changed.getStatus() != RepositoryMappingDirectionStatus.RUNNING; i++) {
            Thread.sleep(100);
            changed = data.client.getRepositoryMappingDirection(direction.getId());
        }
        assertEquals(RepositoryMappingDirectionStatus.RUNNING, changed.getStatus());
        assertEquals("tracker1002", changed.getRepositoryMapping().getTeamForgeRepositoryId()); //$NON-NLS-1$
        assertEquals("Prod(1)-PBI", changed.getRepositoryMapping().getParticipantRepositoryId()); //$NON-NLS-1$
        assertEquals(ConflictResolutionPolicy.quarantineArtifact, changed.getConflictResolutionPolicy());
        // The active field mapping is replaced by the core template for the SWP kind, with core
        // scope instead of direction scope.
        assertEquals(ScrumWorksCcfParticipant.TEMPLATE_PBIS, changed.getActiveFieldMapping().getName());
        assertEquals(FieldMappingScope.CCF_CORE, changed.getActiveFieldMapping().getScope());
    }

    /** J13 errors: a malformed tracker id, then a tracker TeamForge does not know; nothing changes. */
    @Test
    public void refusesInvalidTeamForgeRepositories() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("DOM-PRJ", Directions.FORWARD); //$NON-NLS-1$
        List<String> errors = new ArrayList<String>();
        // Both OK presses are expected to be refused, so the dialog stays open and Cancel closes
        // it; pressAndReadError appends each error text to errors in order.
        data.run(new ChangeRepositoryMappingAction(), shell -> {
            Text tracker = find(shell, Text.class).get(0);
            // An id without the expected form gives the first error, and a well formed id
            // TeamForge does not know gives the second.
            type(tracker, "bug42"); //$NON-NLS-1$
            data.pressAndReadError(shell, IDialogConstants.OK_LABEL, errors);
            type(tracker, "tracker9999"); //$NON-NLS-1$
            data.pressAndReadError(shell, IDialogConstants.OK_LABEL, errors);
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        }, directionSite(new RepositoryMappingSite(mapping, data.landscapeSite, 0), Directions.FORWARD));
        assertEquals(Messages.TeamForgeMappingSection_11, errors.get(0));
        // The second message begins with Messages.TeamForgeMappingSection_18 directly followed by
        // the rejected id; the assertion message shows the actual text.
        assertTrue(errors.get(1), errors.get(1).startsWith(Messages.TeamForgeMappingSection_18 + "tracker9999")); //$NON-NLS-1$
        RepositoryMappingDirection direction = data.direction(mapping, Directions.FORWARD);
        // The direction still belongs to the original mapping and is still running, so the refused
        // attempts changed nothing.
        assertEquals(mapping.getId(), direction.getRepositoryMapping().getId());
        assertEquals(RepositoryMappingDirectionStatus.RUNNING, direction.getStatus());
    }

    /**
     * J17: a running TeamForge to Quality Center direction synchronizes again from the date
     * entered. The dialog opens large enough for its fields, although a smaller size is remembered.
     */
    @Test
    public void resetsADirectionToADate() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("DOM-PRJ", Directions.FORWARD); //$NON-NLS-1$
        RepositoryMappingDirectionSite site = directionSite(new RepositoryMappingSite(mapping, data.landscapeSite, 0),
                Directions.FORWARD);
        // The dialog's remembered size, 120 by 40, is written before the run so the handler can
        // check that the opened shell is at least as large as computeSize says its contents need.
        IDialogSettings remembered = DialogSettings.getOrCreateSection(Activator.getDefault().getDialogSettings(),
                "ResetProjectMappingDialog"); //$NON-NLS-1$
        remembered.put("DIALOG_WIDTH", 120); //$NON-NLS-1$
        remembered.put("DIALOG_HEIGHT", 40); //$NON-NLS-1$
        data.run(new ResetSynchronizationStatusAction(), shell -> {
            Point needed = shell.computeSize(SWT.DEFAULT, SWT.DEFAULT, true);
            assertTrue(shell.getSize().x >= needed.x && shell.getSize().y >= needed.y);
            List<DateTime> fields = find(shell, DateTime.class);
            // SWT DateTime months count from zero, so month 2 is the third month, which is the
            // month in the Timestamp expected below.
            fields.get(0).setDate(2024, 2, 5);
            fields.get(1).setTime(10, 30, 0);
            press(button(shell, IDialogConstants.OK_LABEL));
        }, site);
        RepositoryMappingDirection reset = data.direction(mapping, Directions.FORWARD);
        assertEquals(Timestamp.valueOf("2024-03-05 10:30:00"), reset.getLastSourceArtifactModificationDate()); //$NON-NLS-1$
        // Besides the new timestamp, the reset stores version "0" and leaves the direction
        // running.
        assertEquals("0", reset.getLastSourceArtifactVersion()); //$NON-NLS-1$
        assertEquals(RepositoryMappingDirectionStatus.RUNNING, reset.getStatus());
    }

    /**
     * J17 with no date: TeamForge takes no version and Quality Center no date, so for both
     * directions together the dialog asks for neither and both start again from the beginning.
     */
    @Test
    public void resetsBothDirectionsWithNoDate() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("DOM-PRJ", Directions.FORWARD, Directions.REVERSE); //$NON-NLS-1$
        // Both directions get a nonzero version and a timestamp first, so the reset has something
        // to clear.
        for (RepositoryMappingDirection direction : data.client.getRepositoryMappingDirections(mapping, false)) {
            direction.setLastSourceArtifactVersion("77"); //$NON-NLS-1$
            direction.setLastSourceArtifactModificationDate(Timestamp.valueOf("2020-06-01 00:00:00")); //$NON-NLS-1$
            data.client.updateRepositoryMappingDirection(direction);
        }
        RepositoryMappingSite mappingSite = new RepositoryMappingSite(mapping, data.landscapeSite, 0);
        List<Object> seen = new ArrayList<Object>();
        data.run(new ResetSynchronizationStatusAction(), shell -> {
            // The first entry records how many date, time and text fields the dialog shows; the
            // test expects 0.
            seen.add(find(shell, DateTime.class).size() + find(shell, Text.class).size());
            // Every label text is recorded so the list can be searched for
            // Messages.ResetProjectMappingDialog_7.
            for (Label label : find(shell, Label.class)) {
                seen.add(label.getText());
            }
            press(button(shell, IDialogConstants.OK_LABEL));
        }, directionSite(mappingSite, Directions.FORWARD), directionSite(mappingSite, Directions.REVERSE));
        assertEquals(0, seen.get(0));
        assertTrue(seen.contains(Messages.ResetProjectMappingDialog_7));
        // Each direction gets the same fixed start timestamp and version "0" and keeps running.
        for (RepositoryMappingDirection direction : data.client.getRepositoryMappingDirections(mapping, false)) {
            assertEquals(Timestamp.valueOf("1999-01-01 00:00:00"), direction.getLastSourceArtifactModificationDate()); //$NON-NLS-1$
            assertEquals("0", direction.getLastSourceArtifactVersion()); //$NON-NLS-1$
            assertEquals(RepositoryMappingDirectionStatus.RUNNING, direction.getStatus());
        }
    }

    /** J17: directions selected after a running TeamForge and a running Quality Center direction are reset too. */
    @Test
    public void resetsEveryDirectionOfTheSelection() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("DOM-PRJ", Directions.FORWARD, Directions.REVERSE); //$NON-NLS-1$
        RepositoryMapping other = data.mapping("DOM-PRJ2", Directions.FORWARD); //$NON-NLS-1$
        RepositoryMappingSite mappingSite = new RepositoryMappingSite(mapping, data.landscapeSite, 0);
        // Three sites are selected; the third, with index 1, belongs to another mapping, and only
        // its version is checked, since that direction comes after the first two.
        data.run(new ResetSynchronizationStatusAction(), shell -> press(button(shell, IDialogConstants.OK_LABEL)),
                directionSite(mappingSite, Directions.FORWARD), directionSite(mappingSite, Directions.REVERSE),
                directionSite(new RepositoryMappingSite(other, data.landscapeSite, 1), Directions.FORWARD));
        assertEquals("0", data.direction(other, Directions.FORWARD).getLastSourceArtifactVersion()); //$NON-NLS-1$
    }

    /** J13: a tracker of another project whose external app exists moves the direction to that app. */
    @Test
    public void movesToTheExistingAppOfAnotherProject() throws Throwable {
        MappingData data = new MappingData("SWP"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("Prod(1)-PBI", Directions.FORWARD); //$NON-NLS-1$
        long id = data.direction(mapping, Directions.FORWARD).getId();
        // Adds to the TeamForge data at this URL a second project and a tracker in it; the lambda
        // returns the result of add.
        TeamForgeServer.change("http://tf-" + data.n + ".example", teamForge -> { //$NON-NLS-1$ //$NON-NLS-2$
            ProjectData project = new ProjectData();
            project.setId("proj1002"); //$NON-NLS-1$
            project.setPath("projects.other"); //$NON-NLS-1$
            teamForge.getProjects().add(project);
            TrackerData tracker = new TrackerData();
            tracker.setId("tracker2001"); //$NON-NLS-1$
            tracker.setProjectId("proj1002"); //$NON-NLS-1$
            return teamForge.getTrackers().add(tracker);
        });
        // An external app in the same landscape with the new project's path is created before the
        // change, so the action can move the mapping to it.
        ExternalApp other = new ExternalApp();
        other.setLandscape(mapping.getExternalApp().getLandscape());
        other.setProjectPath("projects.other"); //$NON-NLS-1$
        other = data.client.createExternalApp(other);
        data.run(new ChangeRepositoryMappingAction(), shell -> {
            type(find(shell, Text.class).get(0), "tracker2001"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        }, directionSite(new PbiRepositoryMappingSite(mapping, data.landscapeSite, 0), Directions.FORWARD));
        RepositoryMapping moved = data.client.getRepositoryMappingDirection(id).getRepositoryMapping();
        assertEquals("tracker2001", moved.getTeamForgeRepositoryId()); //$NON-NLS-1$
        // The mapping now points at that external app instead of its old one.
        assertEquals(other.getId(), moved.getExternalApp().getId());
    }

    /** J13 for a participant kind no participant serves: only TeamForge's side and the policy change. */
    @Test
    public void changesThePolicyWhenNoParticipantServesTheKind() throws Throwable {
        // For this kind only the policy combo is used, and the policy is the only value checked.
        MappingData data = new MappingData("JIRA"); //$NON-NLS-1$
        RepositoryMapping mapping = data.mapping("JRA", Directions.FORWARD); //$NON-NLS-1$
        data.run(new ChangeRepositoryMappingAction(), shell -> {
            List<Combo> combos = find(shell, Combo.class);
            select(combos.get(combos.size() - 1), "Store artifact in hospital"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        }, directionSite(new RepositoryMappingSite(mapping, data.landscapeSite, 0), Directions.FORWARD));
        assertEquals(ConflictResolutionPolicy.quarantineArtifact,
                data.direction(mapping, Directions.FORWARD).getConflictResolutionPolicy());
    }
}
