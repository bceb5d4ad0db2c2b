/*
 * Runs NewRepositoryMappingAction and NewRepositoryMappingWizard against a master that MappingData
 * prepares for each test. The wizard is filled from callbacks that are registered before the modal
 * dialog opens, and the tests then read back what the master stored: repository ids, each
 * direction's conflict policy, status and active field mapping, and the external apps. MappingData
 * writes the master, the TF project and trackers and the SWP product under URLs that share one
 * nanoTime suffix, then creates the landscape and its configuration through the client. Its run
 * method registers an answer, runs the action as the menu does and checks the answer, while
 * pressAndReadError nests a second answer for an error dialog that the wizard opens.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.landscapeConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participantConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.SiteTestSupport.teamForgeUser;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static com.galroto.ccf.ui.tests.UiTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.danube.scrumworks.api2.client.Product;
import com.danube.scrumworks.api2.client.stub.ScrumWorksStubState;
import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.QualityCenterField;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.NewRepositoryMappingAction;
import com.galroto.ccf.ui.swp.ScrumWorksCcfParticipant;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingSite;
import com.galroto.ccf.ui.wizards.NewRepositoryMappingWizard;
import com.galroto.ccf.ui.wizards.NewRepositoryMappingWizardMainPage;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TrackerData;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.actions.ActionDelegate;
import org.junit.Test;

/**
 * J11 and J12: new repository mappings through the New Repository Mapping wizard, on landscapes
 * of TeamForge with Quality Center (checked through the master), a generic participant and
 * ScrumWorks.
 */
public class RepositoryMappingWizardTest {

    /** J11, Quality Center, both directions: forward from a chosen template, reverse from the bundled sample. */
    @Test
    public void createsBothDirectionsForQualityCenter() throws Throwable {
        // Kind "QC" makes the master's domain list and field list the ones the wizard checks the
        // typed repository against.
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        data.template("Tpl"); //$NON-NLS-1$
        data.run(new NewRepositoryMappingAction(), shell -> {
            List<Combo> combos = find(page(shell), Combo.class);
            // Combo 0 holds the conflict policy and combo 2 the landscape templates; these indexes
            // follow the order of the main page's widgets.
            select(combos.get(0), "Overwrite target artifact and ignore locks"); //$NON-NLS-1$
            select(combos.get(2), "Tpl"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.NEXT_LABEL));
            // The list is taken once and reused after the press below, so the text at index 4
            // already exists on the page when it is fetched here.
            List<Text> texts = find(page(shell), Text.class);
            // Index 0 is the TF tracker, 2 the domain, 3 the project and 4 the requirement type;
            // index 1 is left as the page fills it.
            type(texts.get(0), "tracker1001"); //$NON-NLS-1$
            type(texts.get(2), "DOM"); //$NON-NLS-1$
            type(texts.get(3), "PRJ"); //$NON-NLS-1$
            press(button(shell, Messages.QualityCenterMappingSection_8));
            type(texts.get(4), "Folder"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        }, data.mappingsSite());
        RepositoryMapping mapping = data.onlyMapping();
        // Project path and title come from tracker1001's project proj1001 in the written TF data,
        // not from anything typed.
        assertEquals("projects.prod", mapping.getExternalApp().getProjectPath()); //$NON-NLS-1$
        assertEquals("Prod Project", mapping.getExternalApp().getProjectTitle()); //$NON-NLS-1$
        assertEquals("tracker1001", mapping.getTeamForgeRepositoryId()); //$NON-NLS-1$
        // The participant id joins domain, project and type with hyphens, which gives
        // "DOM-PRJ-Folder", the key under which the master holds the fields.
        assertEquals("DOM-PRJ-Folder", mapping.getParticipantRepositoryId()); //$NON-NLS-1$
        RepositoryMappingDirection forward = data.direction(mapping, Directions.FORWARD);
        assertEquals(ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks, forward.getConflictResolutionPolicy());
        // A new direction starts paused with source version "0".
        assertEquals(RepositoryMappingDirectionStatus.PAUSED, forward.getStatus());
        assertEquals("0", forward.getLastSourceArtifactVersion()); //$NON-NLS-1$
        assertEquals("Tpl", forward.getActiveFieldMapping().getName()); //$NON-NLS-1$
        // The forward direction takes its rules from the chosen template, so its first rule reads
        // from "summary".
        assertEquals("summary", forward.getActiveFieldMapping().getRules().get(0).getSource()); //$NON-NLS-1$
        RepositoryMappingDirection reverse = data.direction(mapping, Directions.REVERSE);
        // Only the forward direction got the policy chosen in combo 0; the reverse direction holds
        // alwaysOverride.
        assertEquals(ConflictResolutionPolicy.alwaysOverride, reverse.getConflictResolutionPolicy());
        FieldMapping sample = reverse.getActiveFieldMapping();
        assertEquals(FieldMappingKind.CUSTOM_XSLT, sample.getKind());
        try (InputStream in = Platform.getBundle("com.galroto.ccf.ui") //$NON-NLS-1$
                .getEntry("xslt/QC2TF/Sample_QC_Req_2_TF_TrackerItem.xsl").openStream()) { //$NON-NLS-1$
            // The reverse rule's XML must equal the bundled sample file read as UTF-8, character
            // for character.
            assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), sample.getRules().get(0).getXmlContent());
        }
    }

    /** J11, generic participant, forward direction only, linked to a landscape template. */
    @Test
    public void linksTheForwardDirectionOfAGenericParticipantToATemplate() throws Throwable {
        MappingData data = new MappingData("GENERIC"); //$NON-NLS-1$
        data.template("GenTpl"); //$NON-NLS-1$
        data.run(new NewRepositoryMappingAction(), shell -> {
            // Choosing the forward radio leaves only one direction to create, which the length
            // check below confirms.
            press(button(shell, "TeamForge => Jira")); //$NON-NLS-1$
            select(find(page(shell), Combo.class).get(2), "GenTpl"); //$NON-NLS-1$
            // After this press the asserts expect a LANDSCAPE-scoped mapping named after the
            // template with no rules of its own, which means the direction is linked to the
            // template instead of copying its rules.
            press(button(shell, Messages.NewRepositoryMappingWizardMainPage_16));
            press(button(shell, IDialogConstants.NEXT_LABEL));
            List<Text> texts = find(page(shell), Text.class);
            type(texts.get(0), "tracker1002"); //$NON-NLS-1$
            type(texts.get(2), "JIRA-7"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        }, data.mappingsSite());
        RepositoryMapping mapping = data.onlyMapping();
        assertEquals("JIRA-7", mapping.getParticipantRepositoryId()); //$NON-NLS-1$
        RepositoryMappingDirection[] directions = data.client.getRepositoryMappingDirections(mapping, false);
        assertEquals(1, directions.length);
        assertEquals(Directions.FORWARD, directions[0].getDirection());
        FieldMapping linked = directions[0].getActiveFieldMapping();
        assertEquals(FieldMappingScope.LANDSCAPE, linked.getScope());
        assertEquals("GenTpl", linked.getName()); //$NON-NLS-1$
        assertTrue(linked.getRules().isEmpty());
    }

    /** J11, ScrumWorks: the backlog item and the task repositories of a product, each both ways with its core field mapping. */
    @Test
    public void mapsTheBacklogItemsAndTasksOfAScrumWorksProduct() throws Throwable {
        MappingData data = new MappingData("SWP"); //$NON-NLS-1$
        // The loop maps the same product twice, once for each item kind, through two separate
        // wizard runs.
        for (String kind : new String[] { "PBIs", "Tasks" }) { //$NON-NLS-1$ //$NON-NLS-2$
            data.run(new NewRepositoryMappingAction(), shell -> {
                press(button(shell, IDialogConstants.NEXT_LABEL));
                type(find(page(shell), Text.class).get(0), "tracker1001"); //$NON-NLS-1$
                // The products dialog opens from inside the wizard, so its answer is registered
                // before the press that opens it.
                data.answer(products -> {
                    Table table = find(products, Table.class).get(0);
                    // The table is filled after the dialog is shown, so the event loop is pumped
                    // until the first item arrives.
                    while (table.getItemCount() == 0) {
                        Display.getDefault().readAndDispatch();
                    }
                    table.setSelection(0);
                    // A programmatic setSelection sends no Selection event in SWT, so the event is
                    // sent by hand for the dialog to notice the choice.
                    table.notifyListeners(SWT.Selection, new Event());
                    press(button(products, IDialogConstants.OK_LABEL));
                });
                press(button(shell, Messages.ScrumWorksMappingSection_4));
                select(find(page(shell), Combo.class).get(0), kind);
                press(button(shell, IDialogConstants.FINISH_LABEL));
            }, data.mappingsSite());
        }
        RepositoryMapping[] mappings = data.client.getRepositoryMappings();
        // Ids are built as product name, product id in parentheses, then the kind in the singular,
        // so "Prod" with id 1 gives "Prod(1)-PBI".
        assertEquals("Prod(1)-PBI", mappings[0].getParticipantRepositoryId()); //$NON-NLS-1$
        assertEquals("Prod(1)-Task", mappings[1].getParticipantRepositoryId()); //$NON-NLS-1$
        String[] templates = { ScrumWorksCcfParticipant.TEMPLATE_PBIS, ScrumWorksCcfParticipant.TEMPLATE_TASKS };
        // Both mappings in both directions must hold the core template of their kind, in CCF_CORE
        // scope.
        for (int i = 0; i < 2; i++) {
            for (Directions kind : Directions.values()) {
                FieldMapping core = data.direction(mappings[i], kind).getActiveFieldMapping();
                assertEquals(templates[i], core.getName());
                assertEquals(FieldMappingScope.CCF_CORE, core.getScope());
            }
        }
        // A single external app shows that the second run reused the app the first run created.
        assertEquals(1, data.client.getExternalApps(false).length);
    }

    /** J12: the missing reverse direction of a ScrumWorks task mapping, with its core field mapping. */
    @Test
    public void addsTheMissingReverseDirection() throws Throwable {
        MappingData data = new MappingData("SWP"); //$NON-NLS-1$
        // The mapping starts with its forward direction only, so the wizard has just the reverse
        // direction left to add.
        RepositoryMapping mapping = data.mapping("Prod(1)-Task", Directions.FORWARD); //$NON-NLS-1$
        List<Boolean> seen = new ArrayList<Boolean>();
        data.run(new NewRepositoryMappingAction(), shell -> {
            // The reverse radio is preselected and the forward one disabled, because forward
            // already exists.
            seen.add(button(shell, "ScrumWorks Pro => TeamForge").getSelection()); //$NON-NLS-1$
            seen.add(button(shell, "TeamForge => ScrumWorks Pro").isEnabled()); //$NON-NLS-1$
            press(button(shell, IDialogConstants.FINISH_LABEL));
        }, new SwpRepositoryMappingSite(mapping, data.landscapeSite, 0));
        assertEquals(Arrays.asList(true, false), seen);
        RepositoryMappingDirection reverse = data.direction(mapping, Directions.REVERSE);
        assertEquals(RepositoryMappingDirectionStatus.PAUSED, reverse.getStatus());
        assertEquals(ScrumWorksCcfParticipant.TEMPLATE_TASKS, reverse.getActiveFieldMapping().getName());
        // Two directions mean the reverse one was added next to the existing forward one, without
        // replacing it.
        assertEquals(2, data.client.getRepositoryMappingDirections(mapping, false).length);
        assertEquals(1, data.client.getExternalApps(false).length);
    }

    /** J11 errors: a hyphen in the Quality Center domain, then a domain Quality Center does not know; nothing is stored. */
    @Test
    public void refusesInvalidQualityCenterRepositories() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        List<String> errors = new ArrayList<String>();
        data.run(new NewRepositoryMappingAction(), shell -> {
            press(button(shell, IDialogConstants.NEXT_LABEL));
            List<Text> texts = find(page(shell), Text.class);
            type(texts.get(0), "tracker1001"); //$NON-NLS-1$
            // A hyphen in the domain is refused first; "OTHER" afterwards has no hyphen but is
            // missing from the master's domain list.
            type(texts.get(2), "D-OM"); //$NON-NLS-1$
            type(texts.get(3), "PRJ"); //$NON-NLS-1$
            data.pressAndReadError(shell, IDialogConstants.FINISH_LABEL, errors);
            type(texts.get(2), "OTHER"); //$NON-NLS-1$
            data.pressAndReadError(shell, IDialogConstants.FINISH_LABEL, errors);
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        }, data.mappingsSite());
        // The second message carries the rejected domain appended to the text.
        assertEquals(Arrays.asList(Messages.QualityCenterMappingSection_10, Messages.QualityCenterMappingSection_14 + "OTHER"), //$NON-NLS-1$
                errors);
        // Cancel after two refusals must leave neither an external app nor a mapping behind.
        assertEquals(0, data.client.getExternalApps(false).length);
        assertEquals(0, data.client.getRepositoryMappings().length);
    }

    /** J11 opened with no direction: the stored FORWARD is preselected, yet reverse can be chosen and becomes the stored default. */
    @Test
    public void offersEveryDirectionWhenTheCallerSetsNone() throws Throwable {
        MappingData data = new MappingData("QC"); //$NON-NLS-1$
        IDialogSettings settings = Activator.getDefault().getDialogSettings();
        // The stored default is set first, so the preselected radio shows what comes from the
        // settings.
        settings.put("NewRepositoryMapping.direction", NewRepositoryMappingWizardMainPage.FORWARD); //$NON-NLS-1$
        data.answer(shell -> {
            assertTrue(button(shell, "TeamForge => Quality Center").getSelection()); //$NON-NLS-1$
            press(button(shell, "Quality Center => TeamForge")); //$NON-NLS-1$
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        });
        // No direction and no mapping are passed, so every direction is offered; open blocks until
        // the answer cancels.
        new WizardDialog(null, new NewRepositoryMappingWizard(null, data.client, data.client.getLandscape(), null, null, null)).open();
        data.check();
        // The reverse choice is stored even though the wizard was cancelled, so the setting is
        // written apart from Finish.
        assertEquals(NewRepositoryMappingWizardMainPage.REVERSE, settings.getInt("NewRepositoryMapping.direction")); //$NON-NLS-1$
    }

    /** J12 for a participant kind no installed participant serves: the error is shown and no direction is stored. */
    @Test
    public void storesNoDirectionWhenItsParticipantCannotBeFound() throws Throwable {
        MappingData data = new MappingData("JIRA"); //$NON-NLS-1$
        // Kind "JIRA" gets a mapping with a forward direction, so Finish tries to add the reverse
        // one.
        RepositoryMapping mapping = data.mapping("JIRA-7", Directions.FORWARD); //$NON-NLS-1$
        List<String> errors = new ArrayList<String>();
        data.run(new NewRepositoryMappingAction(), shell -> {
            data.pressAndReadError(shell, IDialogConstants.FINISH_LABEL, errors);
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        }, new RepositoryMappingSite(mapping, data.landscapeSite, 0));
        // The count is still one: the error left the master with no new direction.
        assertEquals(1, data.client.getRepositoryMappingDirections(mapping, false).length);
    }

    /**
     * A master whose landscape joins TeamForge and a participant of the given kind, with the
     * settings the jobs read; Quality Center domain DOM with repository DOM-PRJ-Folder, known to
     * the master; TeamForge project proj1001 ("projects.prod") with tracker1001 and tracker1002;
     * ScrumWorks product "Prod" (id 1). Also runs actions and answers their dialogs.
     */
    static class MappingData extends UiTestSupport {
        /**
         * One suffix shared by every URL of this instance keeps its master, TF and product data
         * apart from those of other instances.
         */
        final long n = System.nanoTime();
        final String masterUrl = "http://mappings-" + n + ".example/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
        /**
         * The client talks to the master written below under masterUrl; it is created before the
         * data is written and used for every create and read in the tests.
         */
        final CcfMasterClient client = CcfMasterClient.getClient(null, masterUrl, null, null, null);
        final CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        private final Landscape landscape;
        private ExternalApp externalApp;

        MappingData(String kind) throws Exception {
            String teamForgeUrl = "http://tf-" + n + ".example"; //$NON-NLS-1$ //$NON-NLS-2$
            String participantUrl = "http://swp-" + n + ".example/scrumworks?wsdl"; //$NON-NLS-1$ //$NON-NLS-2$
            MasterData master = new MasterData();
            // Domain DOM and the fields of DOM-PRJ-Folder are what the QC checks in the wizard
            // find on the master.
            master.getQualityCenterDomains().add("DOM"); //$NON-NLS-1$
            master.getQualityCenterFields().put("DOM-PRJ-Folder", //$NON-NLS-1$
                    new ArrayList<QualityCenterField>(Arrays.asList(new QualityCenterField())));
            SiteTestSupport.writeMaster(masterUrl, master);

            // Every participant gets the description "Jira", and the participant of the given kind
            // always gets system id "JIRA", whatever the kind is.
            Participant teamForge = participant("TF", "tf"); //$NON-NLS-1$ //$NON-NLS-2$
            Participant participant = participant(kind, "JIRA"); //$NON-NLS-1$
            Landscape newLandscape = new Landscape();
            newLandscape.setName("Landscape"); //$NON-NLS-1$
            newLandscape.setTeamForge(teamForge);
            newLandscape.setParticipant(participant);
            landscape = client.createLandscape(newLandscape);
            // Lowercasing builds kind-specific keys, so "QC" gives "ccf.landscape.qc.username" and
            // "ccf.landscape.qc.password".
            String prefix = "ccf.landscape." + kind.toLowerCase(); //$NON-NLS-1$
            for (String[] config : new String[][] { { "ccf.landscape.tf.username", "admin" }, //$NON-NLS-1$ //$NON-NLS-2$
                    { "ccf.landscape.tf.password", "secret" }, //$NON-NLS-1$ //$NON-NLS-2$
                    { prefix + ".username", "user" }, { prefix + ".password", "pw" } }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                landscapeConfig(client, landscape, config[0], config[1]);
            }
            participantConfig(client, teamForge, "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
            // Every kind gets the same participantUrl, which is where the product data is written
            // below.
            participantConfig(client, participant, "ccf.participant." + kind.toLowerCase() + ".url", participantUrl); //$NON-NLS-1$ //$NON-NLS-2$

            TeamForgeData teamForgeData = new TeamForgeData();
            // This user matches the TF user name and password the landscape configuration set
            // above.
            teamForgeData.getUsers().add(teamForgeUser("admin", "secret")); //$NON-NLS-1$ //$NON-NLS-2$
            ProjectData project = new ProjectData();
            project.setId("proj1001"); //$NON-NLS-1$
            project.setPath("projects.prod"); //$NON-NLS-1$
            project.setTitle("Prod Project"); //$NON-NLS-1$
            teamForgeData.getProjects().add(project);
            // Both trackers belong to proj1001, whose path and title the QC test reads back from
            // the external app.
            for (String id : new String[] { "tracker1001", "tracker1002" }) { //$NON-NLS-1$ //$NON-NLS-2$
                TrackerData tracker = new TrackerData();
                tracker.setId(id);
                tracker.setProjectId("proj1001"); //$NON-NLS-1$
                teamForgeData.getTrackers().add(tracker);
            }
            SiteTestSupport.writeTeamForge(teamForgeUrl, teamForgeData);
            ScrumWorksStubState scrumWorks = new ScrumWorksStubState();
            scrumWorks.getUsers().put("user", "pw"); //$NON-NLS-1$ //$NON-NLS-2$
            Product product = new Product();
            product.setId(1);
            product.setName("Prod"); //$NON-NLS-1$
            scrumWorks.getProducts().add(product);
            SiteTestSupport.writeScrumWorks(participantUrl, scrumWorks);
            // The site URL is set last, after the master is written, so the site reads complete
            // data.
            landscapeSite.setSiteUrl(masterUrl);
        }

        private Participant participant(String kind, String systemId) throws Exception {
            Participant participant = new Participant();
            participant.setSystemKind(kind);
            participant.setSystemId(systemId);
            participant.setDescription("Jira"); //$NON-NLS-1$
            // The participant the master returns is the one used in the landscape.
            return client.createParticipant(participant);
        }

        /** A forward mapping-rules landscape template with one rule from "summary". */
        void template(String name) throws Exception {
            FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
            template.setName(name);
            template.setKind(FieldMappingKind.MAPPING_RULES);
            template.setDirection(Directions.FORWARD);
            template.setParent(landscape);
            template.getRules().add(FieldMappingTestSupport.rule(FieldMappingRuleType.DIRECT_FIELD, "summary", "title", null)); //$NON-NLS-1$ //$NON-NLS-2$
            client.createFieldMappingLandscapeTemplate(template);
        }

        /** A mapping of tracker1001 in project "projects.prod" with running directions. */
        RepositoryMapping mapping(String participantRepositoryId, Directions... kinds) throws Exception {
            // The external app is created once and reused, so later mappings share it and the app
            // counts stay at one.
            if (externalApp == null) {
                externalApp = new ExternalApp();
                externalApp.setLandscape(landscape);
                externalApp.setProjectPath("projects.prod"); //$NON-NLS-1$
                externalApp = client.createExternalApp(externalApp);
            }
            RepositoryMapping mapping = new RepositoryMapping();
            mapping.setExternalApp(externalApp);
            mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
            mapping.setParticipantRepositoryId(participantRepositoryId);
            // The stored mapping replaces the local object, so the directions below refer to what
            // the master holds.
            mapping = client.createRepositoryMapping(mapping);
            for (Directions kind : kinds) {
                RepositoryMappingDirection direction = runningDirection(mapping, kind);
                // Pre-made directions get alwaysOverride, the same policy the wizard gives a
                // reverse direction.
                direction.setConflictResolutionPolicy(ConflictResolutionPolicy.alwaysOverride);
                client.createRepositoryMappingDirection(direction);
            }
            return mapping;
        }

        /** The repository mappings node of the landscape. */
        CcfRepositoryMappingsSite mappingsSite() {
            // The mappings node sits under the landscape site at index 0.
            return new CcfRepositoryMappingsSite(landscapeSite, 0);
        }

        RepositoryMapping onlyMapping() throws Exception {
            RepositoryMapping[] mappings = client.getRepositoryMappings();
            // Fails unless the run stored exactly one mapping.
            assertEquals(1, mappings.length);
            return mappings[0];
        }

        /** The stored direction of a kind of a mapping. */
        RepositoryMappingDirection direction(RepositoryMapping mapping, Directions kind) throws Exception {
            // Only the first stored direction of the kind is returned; if none is stored, the
            // array index throws.
            return client.getRepositoryMappingDirections(mapping, kind, false)[0];
        }

        /** Runs an action on the sites as the menu does and answers the dialog it opens. */
        void run(ActionDelegate action, Answer answer, Object... sites) throws Throwable {
            // The answer is registered before the action opens its modal dialog, run must report
            // true, and check then confirms the answer's outcome.
            answer(answer);
            assertTrue(UiTestSupport.run(action, sites));
            check();
        }

        /** Presses a button that leads to an error message, adds the message and closes it. */
        void pressAndReadError(Shell shell, String label, List<String> errors) {
            // The error dialog opens from inside the wizard, so this answer nests in the one that
            // is driving the wizard.
            answer(error -> {
                for (Label text : find(error, Label.class)) {
                    // Empty labels are skipped, so only message texts are collected.
                    if (!text.getText().isEmpty()) {
                        errors.add(text.getText());
                    }
                }
                press(button(error, IDialogConstants.OK_LABEL));
            });
            press(button(shell, label));
            // The wizard is still open, so the error did not close it and the test can keep typing
            // into it.
            assertFalse(shell.isDisposed());
        }
    }
}
