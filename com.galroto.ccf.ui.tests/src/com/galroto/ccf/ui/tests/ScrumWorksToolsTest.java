/*
 * Tests the ScrumWorks tool actions on a ScrumWorks landscape whose product is mapped to a
 * TeamForge tracker. setUp creates the landscape, its participants and settings on the master
 * client and fills the in-memory ScrumWorks and TeamForge states. A test adds its own data, then
 * calls mappingSite, which writes both states to their data files and creates the repository
 * mapping; data added after that call is not written. The run helper queues the dialog answer,
 * runs the action and checks the answers. storedField and values then read the TeamForge data back
 * from its URL to see what the action stored.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.field;
import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.SiteTestSupport.landscapeConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participantConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.SiteTestSupport.teamForgeUser;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.danube.scrumworks.api2.client.Product;
import com.danube.scrumworks.api2.client.Sprint;
import com.danube.scrumworks.api2.client.Team;
import com.danube.scrumworks.api2.client.Theme;
import com.danube.scrumworks.api2.client.User;
import com.danube.scrumworks.api2.client.stub.ScrumWorksStubState;
import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.SwpRepositoryMappingsSite;
import com.galroto.ccf.ui.actions.FixTrackersAction;
import com.galroto.ccf.ui.actions.MapUsersAction;
import com.galroto.ccf.ui.actions.SetTaskPointPersonMappingOptionAction;
import com.galroto.ccf.ui.actions.SynchronizeTeamsSprintsAction;
import com.galroto.ccf.ui.actions.SynchronizeThemesAction;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingSite;
import com.galroto.ccf.ui.tests.UiTestSupport.Answer;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.TrackerData;
import com.galroto.teamforge.api.server.UserData;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionDelegate;
import org.junit.Before;
import org.junit.Test;

/**
 * J34-J38: the ScrumWorks tools on a repository mapping of a ScrumWorks landscape, product "Prod"
 * (id 1) mapped to TeamForge tracker "tracker1001" of project "proj1001".
 */
public class ScrumWorksToolsTest {

    /**
     * The nano-time suffix gives each test instance distinct master, TeamForge and ScrumWorks
     * URLs, so data stored under one test's URLs is separate from another's.
     */
    private final long n = System.nanoTime();
    private final String masterUrl = "http://swp-tools-" + n + ".example/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
    private final String teamForgeUrl = "http://tf-" + n + ".example"; //$NON-NLS-1$ //$NON-NLS-2$
    private final String scrumWorksUrl = "http://swp-" + n + ".example/scrumworks?wsdl"; //$NON-NLS-1$ //$NON-NLS-2$
    private final CcfMasterClient client = CcfMasterClient.getClient(null, masterUrl, null, null, null);
    /**
     * Both states are only written out by mappingSite, so they must be complete before it is
     * called.
     */
    private final ScrumWorksStubState scrumWorks = new ScrumWorksStubState();
    private final TeamForgeData teamForge = new TeamForgeData();
    /**
     * Kept so tests can add fields to tracker1001 before mappingSite writes the TeamForge data.
     */
    private TrackerData tracker;
    /**
     * Links the landscape to project proj1001; every mapping that mappingSite creates is attached
     * to it.
     */
    private ExternalApp externalApp;
    /**
     * Queues dialog answers that are used in the order the dialogs open; check is called after
     * each action.
     */
    private final UiTestSupport ui = new UiTestSupport();

    /** Master with the landscape and its settings; ScrumWorks and TeamForge data to fill. */
    @Before
    public void setUp() throws Exception {
        // The TeamForge participant has no time zone; the ScrumWorks one uses GMT.
        Participant tf = participant("TF", null); //$NON-NLS-1$
        Participant swp = participant("SWP", "GMT"); //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = new Landscape();
        landscape.setName("Landscape"); //$NON-NLS-1$
        landscape.setTeamForge(tf);
        landscape.setParticipant(swp);
        landscape = client.createLandscape(landscape);
        // The TeamForge and ScrumWorks credentials stored here must match the users added to the
        // TeamForge data and the ScrumWorks stub below.
        landscapeConfig(client, landscape, "ccf.landscape.tf.username", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(client, landscape, "ccf.landscape.tf.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(client, landscape, "ccf.landscape.swp.username", "swpadmin"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(client, landscape, "ccf.landscape.swp.password", "swpsecret"); //$NON-NLS-1$ //$NON-NLS-2$
        // These URLs point the actions at the data files that mappingSite writes under the same
        // URLs.
        participantConfig(client, tf, "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
        participantConfig(client, swp, "ccf.participant.swp.url", scrumWorksUrl); //$NON-NLS-1$
        externalApp = new ExternalApp();
        externalApp.setLandscape(landscape);
        externalApp.setLinkId("proj1001"); //$NON-NLS-1$
        externalApp = client.createExternalApp(externalApp);

        scrumWorks.getUsers().put("swpadmin", "swpsecret"); //$NON-NLS-1$ //$NON-NLS-2$
        Product product = new Product();
        // Product id 1 is the one in the "Prod(1)-..." repository ids, and the one that themes and
        // sprints refer to through productId.
        product.setId(1);
        product.setName("Prod"); //$NON-NLS-1$
        scrumWorks.getProducts().add(product);
        teamForge.getUsers().add(teamForgeUser("admin", "secret")); //$NON-NLS-1$ //$NON-NLS-2$
        ProjectData project = new ProjectData();
        project.setId("proj1001"); //$NON-NLS-1$
        project.setPath("projects.prod"); //$NON-NLS-1$
        project.getMembers().add("admin"); //$NON-NLS-1$
        teamForge.getProjects().add(project);
        // tracker1001 in proj1001 is the TeamForge repository that mappingSite maps.
        tracker = new TrackerData();
        tracker.setId("tracker1001"); //$NON-NLS-1$
        tracker.setProjectId("proj1001"); //$NON-NLS-1$
        teamForge.getTrackers().add(tracker);
    }

    /** J34: the backlog tracker gets the missing fields and the missing theme. */
    @Test
    public void fixTrackersAddsFieldsAndValues() throws Throwable {
        theme("UI"); //$NON-NLS-1$
        theme("Backend"); //$NON-NLS-1$
        sprint("S1", "2024-01-01", "2024-01-14"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Themes starts with only UI, while ScrumWorks has UI and Backend; Team/Sprint, Benefit
        // and Penalty are absent, and the action is expected to create them.
        tracker.getFields().add(field("Themes", FieldDO.FIELD_TYPE_MULTI_SELECT, "UI")); //$NON-NLS-1$ //$NON-NLS-2$
        run(new FixTrackersAction(), mappingSite("Prod(1)-PBI"), finish()); //$NON-NLS-1$
        assertEquals(Arrays.asList("UI", "Backend"), values("Themes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A Team/Sprint value is the team name, the start date, " - ", the end date, " -- " and
        // the sprint name.
        assertEquals(Arrays.asList("T1 2024-01-01 - 2024-01-14 -- S1"), values("Team/Sprint")); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals(FieldDO.FIELD_TYPE_SINGLE_SELECT, storedField("Team/Sprint").getFieldType()); //$NON-NLS-1$
        assertEquals(FieldDO.FIELD_TYPE_TEXT, storedField("Benefit").getFieldType()); //$NON-NLS-1$
        assertNotNull(storedField("Penalty")); //$NON-NLS-1$
    }

    /** J35: the missing user is created with the password given and joins the project. */
    @Test
    public void mapUsersCreatesTheMissingUser() throws Throwable {
        // Clears the ScrumWorks user table, then adds details for two users: alice, who already
        // exists on TeamForge, and bob, who does not.
        scrumWorks.getUsers().clear();
        scrumWorks.getUserDetails().add(swpUser("alice", "Alice", "alice@example.com")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        scrumWorks.getUserDetails().add(swpUser("bob", "Bob Builder", "bob@example.com")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        teamForge.getUsers().add(teamForgeUser("alice", "a")); //$NON-NLS-1$ //$NON-NLS-2$
        run(new MapUsersAction(), mappingSite("Prod(1)-PBI"), shell -> { //$NON-NLS-1$
            // Queued from inside the first answer, before Finish is pressed, so it answers the
            // password dialog that opens afterwards; it fills each text field whose echo char is
            // '*'.
            ui.answer(password -> {
                for (Text text : find(password, Text.class)) {
                    if (text.getEchoChar() == '*') {
                        text.setText("pw123"); //$NON-NLS-1$
                    }
                }
                press(button(password, IDialogConstants.OK_LABEL));
            });
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        TeamForgeData stored = TeamForgeServer.read(teamForgeUrl);
        // Reads the TeamForge data back from its URL; bob must have the full name, e-mail and
        // password that were given.
        UserData bob = stored.getUsers().stream().filter(u -> u.getUsername().equals("bob")).findFirst().get(); //$NON-NLS-1$
        assertEquals("Bob Builder", bob.getFullName()); //$NON-NLS-1$
        assertEquals("bob@example.com", bob.getEmail()); //$NON-NLS-1$
        assertEquals("pw123", bob.getPassword()); //$NON-NLS-1$
        // Only the created user joins the project: its members are expected to be admin and bob,
        // without alice.
        assertEquals(Arrays.asList("admin", "bob"), stored.getProjects().get(0).getMembers()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** J36: the sprints are added to the field and the value checked for removal goes. */
    @Test
    public void synchronizeTeamsSprintsUpdatesTheField() throws Throwable {
        sprint("S1", "2024-01-01", "2024-01-14"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // A sprint with a blank name must give a value with no " -- name" part.
        sprint(" ", "2024-01-15", "2024-01-28"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // Old is the tracker's only value for Team/Sprint, and no ScrumWorks sprint has that
        // value.
        tracker.getFields().add(field("Team/Sprint", FieldDO.FIELD_TYPE_SINGLE_SELECT, "Old")); //$NON-NLS-1$ //$NON-NLS-2$
        run(new SynchronizeTeamsSprintsAction(), mappingSite("Prod(1)-PBI"), shell -> { //$NON-NLS-1$
            // Checks the first row of the second table, the value chosen for removal; Old is not
            // in the expected values.
            find(shell, Table.class).get(1).getItem(0).setChecked(true);
            press(button(shell, IDialogConstants.FINISH_LABEL));
        });
        assertEquals(Arrays.asList("T1 2024-01-01 - 2024-01-14 -- S1", "T1 2024-01-15 - 2024-01-28"), //$NON-NLS-1$ //$NON-NLS-2$
                values("Team/Sprint")); //$NON-NLS-1$
    }

    /** J37: the missing theme is added; values ScrumWorks lacks stay unless chosen. */
    @Test
    public void synchronizeThemesAddsTheMissingTheme() throws Throwable {
        theme("UI"); //$NON-NLS-1$
        theme("Backend"); //$NON-NLS-1$
        // Legacy is not a ScrumWorks theme, and the test does not choose it for removal, so it
        // must stay; Backend is expected to be added after the existing values.
        tracker.getFields().add(field("Themes", FieldDO.FIELD_TYPE_MULTI_SELECT, "UI", "Legacy")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        run(new SynchronizeThemesAction(), mappingSite("Prod(1)-MetaData"), finish()); //$NON-NLS-1$
        assertEquals(Arrays.asList("UI", "Legacy", "Backend"), values("Themes")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** J38: choosing the flex field renames the task direction's core field mapping. */
    @Test
    public void taskPointPersonOptionSwitchesTheTemplate() throws Throwable {
        SwpRepositoryMappingSite mappingSite = mappingSite("Prod(1)-Task"); //$NON-NLS-1$
        // mappingSite creates a single reverse direction, so index 0 is that direction.
        RepositoryMappingDirection direction = client.getRepositoryMappingDirections(mappingSite.getRepositoryMapping(), false)[0];
        // Sets TemplateTasks, a custom XSLT core field mapping, as the direction's active field
        // mapping.
        direction.setActiveFieldMapping(client.createFieldMapping(
                fieldMapping("TemplateTasks", FieldMappingKind.CUSTOM_XSLT, FieldMappingScope.CCF_CORE, direction))); //$NON-NLS-1$
        direction = client.updateRepositoryMappingDirection(direction);
        run(new SetTaskPointPersonMappingOptionAction(), new SwpRepositoryMappingDirectionSite(direction, mappingSite, 0), shell -> {
            press(button(shell, Messages.SetTaskPointPersonMappingOptionDialog_4));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        FieldMapping active = client.getRepositoryMappingDirection(direction.getId()).getActiveFieldMapping();
        assertEquals("TemplateTasksFlexField", active.getName()); //$NON-NLS-1$
        // There is still only one field mapping on the direction, so the existing one was renamed
        // rather than a new one added.
        assertEquals(1, client.getFieldMappings(direction, false).length);
    }

    /** J38 on two items, the second with no external app: its dialog changes nothing. */
    @Test
    public void taskPointPersonOptionOfAnItemWithoutAppChangesNothing() throws Throwable {
        SwpRepositoryMappingSite mappingSite = mappingSite("Prod(1)-Task"); //$NON-NLS-1$
        RepositoryMappingDirection direction = client.getRepositoryMappingDirections(mappingSite.getRepositoryMapping(), false)[0];
        // Two answers are queued in order: the first dialog chooses the
        // SetTaskPointPersonMappingOptionDialog_4 option, the second the _3 option.
        ui.answer(shell -> {
            press(button(shell, Messages.SetTaskPointPersonMappingOptionDialog_4));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        ui.answer(shell -> {
            press(button(shell, Messages.SetTaskPointPersonMappingOptionDialog_3));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        // The second item is a repository mappings site built on the landscape site, the item
        // without an external app.
        UiTestSupport.run(new SetTaskPointPersonMappingOptionAction(), new SwpRepositoryMappingDirectionSite(direction, mappingSite, 0),
                new SwpRepositoryMappingsSite((CcfLandscapeSite) mappingSite.getParent(), 0));
        ui.check();
        FieldMapping active = client.getRepositoryMappingDirection(direction.getId()).getActiveFieldMapping();
        // The active mapping still has the name the first dialog gave it, so the second dialog's
        // choice changed nothing.
        assertEquals("TemplateTasksFlexField", active.getName()); //$NON-NLS-1$
    }

    // ---- data ----

    private Participant participant(String kind, String timezone) throws Exception {
        // The system id is the kind in lower case.
        Participant participant = new Participant();
        participant.setSystemKind(kind);
        participant.setSystemId(kind.toLowerCase());
        participant.setTimezone(timezone);
        return client.createParticipant(participant);
    }

    /**
     * Writes the ScrumWorks and TeamForge data files; then a mapping of tracker1001 to a ScrumWorks
     * repository, with its reverse direction.
     */
    private SwpRepositoryMappingSite mappingSite(String participantRepositoryId) throws Exception {
        // Writes the current states first, so any data added to scrumWorks or tracker later is not
        // seen by the action.
        SiteTestSupport.writeScrumWorks(scrumWorksUrl, scrumWorks);
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(externalApp);
        mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId(participantRepositoryId);
        // Each call creates a new repository mapping on the master, attached to the external app
        // and tracker1001.
        mapping = client.createRepositoryMapping(mapping);
        client.createRepositoryMappingDirection(runningDirection(mapping, Directions.REVERSE));
        CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        // The landscape site points at this test's master, and the tools read the landscape
        // through it.
        landscapeSite.setSiteUrl(masterUrl);
        return new SwpRepositoryMappingSite(mapping, landscapeSite, 0);
    }

    private void theme(String name) {
        Theme theme = new Theme();
        theme.setProductId(1);
        theme.setName(name);
        scrumWorks.getThemes().add(theme);
    }

    /** A sprint of team "T1" on the product. */
    private void sprint(String name, String start, String end) {
        // Team T1 with id 7 is created only for the first sprint, and every sprint refers to it.
        if (scrumWorks.getTeams().isEmpty()) {
            Team team = new Team();
            team.setId(7);
            team.setName("T1"); //$NON-NLS-1$
            scrumWorks.getTeams().add(team);
        }
        Sprint sprint = new Sprint();
        sprint.setTeamId(7);
        sprint.setProductId(1);
        sprint.setName(name);
        // start and end are yyyy-MM-dd strings, each parsed as 10:00 UTC on that day.
        sprint.setStartDate(Date.from(Instant.parse(start + "T10:00:00Z"))); //$NON-NLS-1$
        sprint.setEndDate(Date.from(Instant.parse(end + "T10:00:00Z"))); //$NON-NLS-1$
        scrumWorks.getSprints().add(sprint);
    }

    private static User swpUser(String userName, String name, String email) {
        User user = new User();
        user.setUserName(userName);
        user.setName(name);
        user.setEmail(email);
        return user;
    }

    /** The field of tracker1001 as stored, or null. */
    private FieldDO storedField(String name) throws Exception {
        // Reads the stored TeamForge data fresh on each call and searches every tracker, but
        // matches only fields of tracker1001.
        for (TrackerData stored : TeamForgeServer.read(teamForgeUrl).getTrackers()) {
            for (FieldDO field : stored.getFields()) {
                if (stored.getId().equals("tracker1001") && field.getName().equals(name)) { //$NON-NLS-1$
                    return field;
                }
            }
        }
        return null;
    }

    private List<String> values(String fieldName) throws Exception {
        List<String> values = new ArrayList<String>();
        // Values are returned in the order they are stored.
        for (FieldValueDO value : storedField(fieldName).getValues()) {
            values.add(value.getValue());
        }
        return values;
    }

    // ---- UI ----

    /** Runs the action on the site (whose data {@link #mappingSite(String)} wrote) and answers its dialog. */
    private void run(ActionDelegate action, Object site, Answer answer) throws Throwable {
        // The answer is queued before the action runs so that it is ready when the dialog opens.
        ui.answer(answer);
        UiTestSupport.run(action, site);
        ui.check();
    }

    private static Answer finish() {
        // Answers a wizard by pressing Finish with its default settings.
        return shell -> press(button(shell, IDialogConstants.FINISH_LABEL));
    }
}
