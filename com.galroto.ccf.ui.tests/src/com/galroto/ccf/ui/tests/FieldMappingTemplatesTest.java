/*
 * Drives the copy, rename, export and import actions for field mapping templates end to end
 * against a master whose data each test writes itself. setUp gives every test a fresh master URL,
 * creates a landscape with one external app and two landscape templates through the master client,
 * and builds the template site nodes that the actions run on. Each test first queues dialog
 * answers with ui.answer, keyed by dialog title, and then calls run, which runs the action
 * delegate on the selected node and checks the answers. Results are read back through the same
 * client and compared as export XML built by xml, so template order does not matter.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.choose;
import static com.galroto.ccf.ui.tests.UiTestSupport.enabled;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.wizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IActionDelegate;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.CcfXmlHelper;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.Version;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.FieldMappingExternalAppTemplatesSite;
import com.galroto.ccf.ui.FieldMappingLandscapeTemplatesSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.FieldMappingTemplatesSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.CopyFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.ExportFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.ImportFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.RenameFieldMappingTemplateAction;
import com.galroto.ccf.ui.dialogs.CopyFieldMappingTemplateDialog;
import com.galroto.ccf.ui.dialogs.RenameFieldMappingTemplateDialog;
import com.galroto.ccf.ui.wizards.ExportFieldMappingTemplateWizard;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.docman.DocumentFolderDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeData;

/**
 * J30-J33: copy, rename, export and import of field mapping templates, run through the action
 * delegates on template nodes below a landscape site whose master data the test wrote. Dialogs
 * and wizards are answered as a user would, through their widgets.
 */
public class FieldMappingTemplatesTest {

    /**
     * Serves as both user name and password, for the master client and for the landscape site.
     */
    private static final String USER = "admin"; //$NON-NLS-1$
    /**
     * These three are passed to ui.answer as the key of the dialog an answer is for, just as the
     * tests pass a dialog's DIALOG_TITLE constant.
     */
    private static final String EXPORT = Messages.ExportFieldMappingTemplateWizard_0;
    private static final String IMPORT = Messages.ImportFieldMappingTemplateWizard_0;
    private static final String CLASH = Messages.TemplateAlreadyExistsDialog_1;
    /**
     * Labels that button(shell, label) looks up; taking them from IDialogConstants keeps them
     * equal to the labels the JFace dialogs and wizards show.
     */
    private static final String OK = IDialogConstants.OK_LABEL;
    private static final String NEXT = IDialogConstants.NEXT_LABEL;
    private static final String FINISH = IDialogConstants.FINISH_LABEL;

    /**
     * Static so it keeps counting across test instances, since JUnit creates a new instance for
     * each test; setUp increments it, and the document tests read it without incrementing so their
     * TeamForge URL carries the same number as the master URL.
     */
    private static int count;

    /**
     * Holds the export and import files of a test; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Unique per test, so no test sees templates written by another; the rename test finds the
     * master's data file from it with SiteTestSupport.dataFile.
     */
    private String masterUrl;
    private CcfMasterClient client;
    private ExternalApp app;
    /**
     * Parent node of landscapeTemplates and appTemplates, built on the landscape site with index
     * 1.
     */
    private FieldMappingTemplatesSite templates;
    /**
     * Selected to export from, or import into, the landscape scope; templateSite looks up single
     * template nodes below it.
     */
    private FieldMappingLandscapeTemplatesSite landscapeTemplates;
    /**
     * Selected to import into the external app created in setUp.
     */
    private FieldMappingExternalAppTemplatesSite appTemplates;
    /**
     * Holds the queued dialog answers for the whole test; tearDown checks it once more after every
     * test.
     */
    private final UiTestSupport ui = new UiTestSupport();

    @Before
    public void setUp() throws Exception {
        // Millisecond time plus count keeps two setUps in the same millisecond apart; with count 3
        // the URL ends in "-3.templates.test/ccf".
        masterUrl = "http://master" + System.currentTimeMillis() + "-" + (++count) + ".templates.test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        // The capabilities can only be written with the data file: a core that knows mapping rules.
        MasterData data = new MasterData();
        Capabilities capabilities = new Capabilities();
        capabilities.setCoreVersion(new Version(2, 0, 13, "")); //$NON-NLS-1$
        data.setCapabilities(capabilities);
        SiteTestSupport.writeMaster(masterUrl, data);

        // Both credentials are USER; the first and third arguments are left null.
        client = CcfMasterClient.getClient(null, masterUrl, null, USER, USER);
        Landscape landscape = new Landscape();
        landscape.setName("Templates test landscape"); //$NON-NLS-1$
        landscape.setTeamForge(client.createParticipant(participant("TeamForge", "TF"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(client.createParticipant(participant("Quality Center", "QC"))); //$NON-NLS-1$ //$NON-NLS-2$
        // The landscape returned by the master replaces the local one, so the external app below
        // refers to the stored landscape.
        landscape = client.createLandscape(landscape);
        ExternalApp newApp = new ExternalApp();
        // The link id, project path and title must match the LinkPluggableComponentRow and the
        // "Project A" tree item used in the document tests.
        newApp.setLinkId("pia1001"); //$NON-NLS-1$
        newApp.setProjectPath("projects.a"); //$NON-NLS-1$
        newApp.setProjectTitle("Project A"); //$NON-NLS-1$
        newApp.setLandscape(landscape);
        app = client.createExternalApp(newApp);
        // Two landscape templates that most asserts count on: "Bug Rules" is FORWARD with target
        // BG_STATUS, and "Task Rules" is REVERSE with target status.
        client.createFieldMappingLandscapeTemplate(template("Bug Rules", Directions.FORWARD, "BG_STATUS")); //$NON-NLS-1$ //$NON-NLS-2$
        client.createFieldMappingLandscapeTemplate(template("Task Rules", Directions.REVERSE, "status")); //$NON-NLS-1$ //$NON-NLS-2$

        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl(masterUrl);
        site.setUser(USER);
        site.setPassword(USER);
        // The landscape and app template nodes both hang below this node, with indexes 0 and 1.
        templates = new FieldMappingTemplatesSite(site, 1);
        landscapeTemplates = new FieldMappingLandscapeTemplatesSite(templates, 0);
        appTemplates = new FieldMappingExternalAppTemplatesSite(templates, 1, app);
    }

    @After
    public void tearDown() throws Throwable {
        // Runs the same check as run after every test, including tests that queue answers without
        // going through run.
        ui.check();
    }

    /** J30: a landscape template copied under a new name into a project. */
    @Test
    public void copyPutsTheTemplateUnderANewNameIntoAProject() throws Throwable {
        // Answers the copy dialog: "bad-name" must leave OK disabled, then a name it accepts is
        // typed.
        ui.answer(CopyFieldMappingTemplateDialog.DIALOG_TITLE, shell -> {
            Text name = editableText(shell);
            name.setText("bad-name"); //$NON-NLS-1$
            assertFalse(button(shell, OK).isEnabled());
            name.setText("Bug Rules Copy"); //$NON-NLS-1$
            // This button of the dialog is pressed before the project combo is used.
            press(button(shell, Messages.CopyFieldMappingTemplateDialog_12));
            // The first project is chosen; select does not fire SWT listeners, so the Selection
            // event is sent by hand for the dialog to see the choice.
            Combo project = find(shell, Combo.class).get(0);
            project.select(0);
            project.notifyListeners(SWT.Selection, new Event());
            press(button(shell, OK));
        });

        // Runs the copy action on the "Bug Rules" node below landscapeTemplates.
        run(new CopyFieldMappingTemplateAction(), templateSite("Bug Rules")); //$NON-NLS-1$

        // The expected copy is the stored original with only its name changed, so equal XML proves
        // kind, direction, rules and value maps were copied and that the app holds exactly this
        // one template.
        FieldMappingLandscapeTemplate expected = stored("Bug Rules"); //$NON-NLS-1$
        expected.setName("Bug Rules Copy"); //$NON-NLS-1$
        assertEquals(xml(expected), xml(client.getFieldMappingExternalAppTemplates(app)));
        // The landscape still has both of its templates, so copying adds a template and removes
        // none.
        assertEquals(2, client.getFieldMappingLandscapeTemplates(false).length);
    }

    /** J31: a rename that also renames the field mappings linked to the template. */
    @Test
    public void renameAlsoRenamesTheLinkedFieldMappings() throws Throwable {
        // Builds a repository mapping of the app with a running FORWARD direction, which both
        // field mappings below are attached to.
        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(app);
        mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("DEFECT"); //$NON-NLS-1$
        RepositoryMappingDirection direction = client.createRepositoryMappingDirection(
                runningDirection(client.createRepositoryMapping(mapping), Directions.FORWARD));
        // Two field mappings share the template's name: the asserts expect the LANDSCAPE one to
        // follow the rename and the EXTERNAL_APP one to keep "Bug Rules".
        long linked = client.createFieldMapping(
                fieldMapping("Bug Rules", FieldMappingKind.MAPPING_RULES, FieldMappingScope.LANDSCAPE, direction)).getId(); //$NON-NLS-1$
        long projectScoped = client.createFieldMapping(
                fieldMapping("Bug Rules", FieldMappingKind.MAPPING_RULES, FieldMappingScope.EXTERNAL_APP, direction)).getId(); //$NON-NLS-1$
        ui.answer(RenameFieldMappingTemplateDialog.DIALOG_TITLE, shell -> {
            Text name = editableText(shell);
            // The dialog opens with the current name filled in.
            assertEquals("Bug Rules", name.getText()); //$NON-NLS-1$
            name.setText("bad-name"); //$NON-NLS-1$
            assertFalse(button(shell, OK).isEnabled());
            name.setText("Defect Rules"); //$NON-NLS-1$
            press(button(shell, OK));
        });

        run(new RenameFieldMappingTemplateAction(), templateSite("Bug Rules")); //$NON-NLS-1$

        // names sorts without regard to case, so the order is fixed whatever the master returns.
        assertEquals(Arrays.asList("Defect Rules", "Task Rules"), names(client.getFieldMappingLandscapeTemplates(false))); //$NON-NLS-1$ //$NON-NLS-2$
        assertEquals("Defect Rules", client.getFieldMapping(linked).getName()); //$NON-NLS-1$
        assertEquals("Bug Rules", client.getFieldMapping(projectScoped).getName()); //$NON-NLS-1$
        // A built-in template cannot be renamed.
        FieldMappingLandscapeTemplate builtIn = template(Activator.TEMPLATE_DEFAULT_MAPPING_RULES_QC_DEFECT_TO_TF_TRACKER_ITEM,
                Directions.REVERSE, "status"); //$NON-NLS-1$
        // The site is built straight around a template that carries the built-in name; it is never
        // stored, only the action's enablement is checked.
        assertFalse(enabled(new RenameFieldMappingTemplateAction(), new FieldMappingTemplateSite(landscapeTemplates, 0, builtIn)));
        // A rename the master fails keeps the dialog open and the old name; the retry renames the
        // template and its linked mapping.
        File file = SiteTestSupport.dataFile("master-", masterUrl); //$NON-NLS-1$
        // Moving the data file aside makes the master call of the next OK fail; moving it back
        // lets the retry succeed.
        File away = new File(file.getPath() + ".away"); //$NON-NLS-1$
        FieldMappingTemplateSite site = templateSite("Defect Rules"); //$NON-NLS-1$
        ui.answer(RenameFieldMappingTemplateDialog.DIALOG_TITLE, shell -> {
            editableText(shell).setText("Fix Rules"); //$NON-NLS-1$
            assertTrue(file.renameTo(away));
            // Queued from inside the rename answer, so it answers the error dialog that the
            // failing OK opens, by pressing its OK.
            ui.answer(error -> press(button(error, OK)));
            press(button(shell, OK));
            assertTrue(away.renameTo(file));
            // After the failed OK the node still holds the old name, and the dialog is still open
            // for the second OK to retry.
            assertEquals("Defect Rules", site.getFieldMappingTemplate().getName()); //$NON-NLS-1$
            press(button(shell, OK));
        });

        // The same node object is used for the run, so the assert above checks the node the action
        // acts on.
        run(new RenameFieldMappingTemplateAction(), site);

        assertEquals(Arrays.asList("Fix Rules", "Task Rules"), names(client.getFieldMappingLandscapeTemplates(false))); //$NON-NLS-1$ //$NON-NLS-2$
        // The linked LANDSCAPE field mapping follows the second rename as well.
        assertEquals("Fix Rules", client.getFieldMapping(linked).getName()); //$NON-NLS-1$
    }

    /** J32 + J33: export to a file, and import of that file into a project gives the same templates. */
    @Test
    public void anExportedFileImportsAsTheSameTemplates() throws Throwable {
        // Export target path inside the temporary folder.
        File file = new File(folder.getRoot(), "templates.xml"); //$NON-NLS-1$
        ui.answer(EXPORT, shell -> {
            // The first NEXT leaves the opening page with its defaults; the button pressed next
            // picks the target whose following page has a path text.
            press(button(shell, NEXT));
            press(button(page(shell), Messages.ExportFieldMappingTemplateWizardTargetPage_2));
            press(button(shell, NEXT));
            find(page(shell), Text.class).get(0).setText(file.getPath());
            press(button(shell, FINISH));
        });
        // Exports from the landscape template node; the file must then parse to the same landscape
        // templates, compared as XML.
        run(new ExportFieldMappingTemplateAction(), landscapeTemplates);
        String landscapeXml = xml(client.getFieldMappingLandscapeTemplates(false));
        assertEquals(landscapeXml, xml(client.getFieldMappingLandscapeTemplates(CcfMasterClient.readFile(file))));

        ui.answer(IMPORT, shell -> {
            // For this landscape site the source button used by the document import is disabled.
            assertFalse(button(page(shell), Messages.ImportQueryWizardSourcePage_7).isEnabled());
            press(button(shell, NEXT));
            Composite filePage = page(shell);
            // A path to a file that does not exist disables FINISH and sets an error message on
            // the page; the real path then lets FINISH run.
            find(filePage, Text.class).get(0).setText(new File(folder.getRoot(), "missing.xml").getPath()); //$NON-NLS-1$
            assertFalse(button(shell, FINISH).isEnabled());
            assertNotNull(wizard(shell).getCurrentPage().getErrorMessage());
            find(filePage, Text.class).get(0).setText(file.getPath());
            press(button(shell, FINISH));
        });
        // Imports the file into the external app.
        run(new ImportFieldMappingTemplateAction(), appTemplates);

        // The app's templates in export form equal the landscape's, so the import brought over
        // every exported template unchanged.
        assertEquals(landscapeXml, xml(client.getFieldMappingExternalAppTemplates(app)));
    }

    /** J32: export to the clipboard. */
    @Test
    public void anExportToTheClipboardHoldsTheTemplates() throws Throwable {
        ui.answer(EXPORT, shell -> {
            press(button(shell, NEXT));
            // This target needs no further page, so FINISH follows the first NEXT directly.
            press(button(page(shell), Messages.ExportFieldMappingTemplateWizardTargetPage_4));
            press(button(shell, FINISH));
        });
        run(new ExportFieldMappingTemplateAction(), landscapeTemplates);

        // The test runs on the display thread, so the current Display is used; the Clipboard is
        // disposed because it holds an operating system resource.
        Clipboard clipboard = new Clipboard(Display.getCurrent());
        String text = (String) clipboard.getContents(TextTransfer.getInstance());
        clipboard.dispose();
        assertEquals(xml(client.getFieldMappingLandscapeTemplates(false)), xml(client.getFieldMappingLandscapeTemplates(text)));
    }

    /** J32 + J33: export to a project document, and import of that document into the project. */
    @Test
    public void anExportedDocumentImportsAsTheSameTemplates() throws Throwable {
        // Reads count without incrementing it, so this TeamForge URL pairs with the master URL
        // made in setUp.
        String teamForgeUrl = "http://tf" + System.currentTimeMillis() + "-" + count + ".templates.test"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        TeamForgeData teamForge = SiteTestSupport.teamForge();
        ProjectData project = teamForge.getProjects().get(0);
        // A document folder "Mappings" in project proj1001, the project the connector link below
        // names.
        DocumentFolderDO documents = new DocumentFolderDO();
        documents.setId("docf1001"); //$NON-NLS-1$
        documents.setProjectId("proj1001"); //$NON-NLS-1$
        documents.setTitle("Mappings"); //$NON-NLS-1$
        teamForge.getDocumentFolders().add(documents);
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
        // The connector as the host shows it below the TeamForge project.
        SourceForgeSite teamForgeSite = new SourceForgeSite();
        teamForgeSite.setSiteUrl(teamForgeUrl);
        teamForgeSite.setUser("connector"); //$NON-NLS-1$
        teamForgeSite.setPassword("pw"); //$NON-NLS-1$
        // The component's base URL is masterUrl, so the connector node reads its templates from
        // the same master as client.
        PluggableComponentRow component = new PluggableComponentRow();
        component.setName("Connector"); //$NON-NLS-1$
        component.setBaseurl(masterUrl);
        component.setEnabled(true);
        LinkPluggableComponentRow link = new LinkPluggableComponentRow();
        link.setProjIntegratedAppId("pia1001"); //$NON-NLS-1$
        link.setProjectId("proj1001"); //$NON-NLS-1$
        link.setProjectPathString("projects.a"); //$NON-NLS-1$
        // The connector sits below the TeamForge project, and its template nodes are built like
        // those in setUp.
        CcfConnectorSite connector = new CcfConnectorSite(component, link, new ProjectSite(teamForgeSite, project));
        connector.setSuperUser(true);
        FieldMappingTemplatesSite connectorTemplates = new FieldMappingTemplatesSite(connector, 1);
        FieldMappingLandscapeTemplatesSite source = new FieldMappingLandscapeTemplatesSite(connectorTemplates, 0);
        ui.answer(EXPORT, shell -> {
            press(button(shell, NEXT));
            press(button(page(shell), Messages.ExportFieldMappingTemplateWizardTargetPage_3));
            press(button(shell, NEXT));
            // The project item is expanded first, so its folders are filled in before "Mappings"
            // is chosen.
            TreeItem projectItem = item(find(page(shell), Tree.class).get(0).getItems(), "Project A"); //$NON-NLS-1$
            expand(projectItem);
            choose(item(projectItem.getItems(), "Mappings")); //$NON-NLS-1$
            press(button(shell, FINISH));
        });
        // Exports from the connector's landscape template node into the chosen document folder.
        run(new ExportFieldMappingTemplateAction(), source);

        ui.answer(IMPORT, shell -> {
            // The source that was disabled for the plain landscape site is picked here for the
            // connector site.
            press(button(page(shell), Messages.ImportQueryWizardSourcePage_7));
            press(button(shell, NEXT));
            TreeItem projectItem = item(find(page(shell), Tree.class).get(0).getItems(), "Project A"); //$NON-NLS-1$
            expand(projectItem);
            TreeItem folderItem = item(projectItem.getItems(), "Mappings"); //$NON-NLS-1$
            choose(folderItem);
            // Choosing only a folder leaves FINISH disabled; a document inside it must be chosen.
            assertFalse(button(shell, FINISH).isEnabled());
            expand(folderItem);
            // The exported document is looked up under the source node's text with ".xml"
            // appended.
            choose(item(folderItem.getItems(), source.getText() + ".xml")); //$NON-NLS-1$
            press(button(shell, FINISH));
        });
        // Imports into the app node under the connector, and the app's templates must equal the
        // landscape's.
        run(new ImportFieldMappingTemplateAction(), new FieldMappingExternalAppTemplatesSite(connectorTemplates, 1, app));

        assertEquals(xml(client.getFieldMappingLandscapeTemplates(false)), xml(client.getFieldMappingExternalAppTemplates(app)));
    }

    /** J32: a project whose document fields cannot be fetched offers no status values of the project chosen before. */
    @Test
    public void aProjectWhoseFieldsFailOffersNoStatus() throws Throwable {
        String teamForgeUrl = "http://tf" + System.currentTimeMillis() + "-" + count + ".status.templates.test"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        TeamForgeData teamForge = SiteTestSupport.teamForge();
        // Gives Project A a "status" document folder field with the two values Draft and Final,
        // which the status combo must offer.
        teamForge.getProjects().get(0).getDocumentFolderFields().add(SiteTestSupport.field("status", null, "Draft", "Final")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        ProjectData other = new ProjectData();
        other.setId("proj1002"); //$NON-NLS-1$
        other.setPath("projects.b"); //$NON-NLS-1$
        other.setTitle("Project B"); //$NON-NLS-1$
        // The connector user is a member, so Project B also appears in the tree.
        other.getMembers().add("connector"); //$NON-NLS-1$
        teamForge.getProjects().add(other);
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
        SourceForgeSite teamForgeSite = new SourceForgeSite();
        teamForgeSite.setSiteUrl(teamForgeUrl);
        teamForgeSite.setUser("connector"); //$NON-NLS-1$
        teamForgeSite.setPassword("pw"); //$NON-NLS-1$
        // Unlike the action-driven exports, no NEXT is pressed before the target button here.
        ui.answer(EXPORT, shell -> {
            press(button(page(shell), Messages.ExportFieldMappingTemplateWizardTargetPage_3));
            press(button(shell, NEXT));
            Tree tree = find(page(shell), Tree.class).get(0);
            Combo status = find(page(shell), Combo.class).get(0);
            choose(item(tree.getItems(), "Project A")); //$NON-NLS-1$
            assertEquals(2, status.getItemCount());
            // Rewrites the TeamForge data without Project B after the tree was filled, so fetching
            // B's fields fails; the combo must then be empty rather than keep Project A's two
            // values.
            teamForge.getProjects().remove(other);
            SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
            choose(item(tree.getItems(), "Project B")); //$NON-NLS-1$
            assertEquals(0, status.getItemCount());
            // Closes the shell instead of finishing, so nothing is exported.
            shell.close();
        });
        ui.refuseOtherDialogs();
        // Opens the wizard directly with an empty template list, without an action delegate, so
        // the refusal and check around it are done here rather than by run.
        new WizardDialog(null, new ExportFieldMappingTemplateWizard(teamForgeSite,
                new ArrayList<IFieldMappingTemplate>(), "templates.xml", null)).open(); //$NON-NLS-1$
        ui.check();
    }

    /** J33: import of the bundled default mapping-rules templates. */
    @Test
    public void theDefaultMappingRuleTemplatesImport() throws Throwable {
        ui.answer(IMPORT, shell -> {
            // This source needs no further page, so FINISH follows it at once.
            press(button(page(shell), Messages.ImportFieldMappingTemplateWizardSourcePage_2));
            press(button(shell, FINISH));
        });

        run(new ImportFieldMappingTemplateAction(), landscapeTemplates);

        List<String> expected = new ArrayList<String>(Arrays.asList("Bug Rules", "Task Rules", //$NON-NLS-1$ //$NON-NLS-2$
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_QC_DEFECT_TO_TF_TRACKER_ITEM,
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_PLANNING_FOLDER,
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_QC_REQUIREMENT_TO_TF_TRACKER_ITEM,
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_TF_PLANNING_FOLDER_TO_QC_REQUIREMENT,
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_DEFECT,
                Activator.TEMPLATE_DEFAULT_MAPPING_RULES_TF_TRACKER_ITEM_TO_QC_REQUIREMENT));
        // Sorted the same way as names, so the lists compare element by element.
        Collections.sort(expected, String.CASE_INSENSITIVE_ORDER);
        FieldMappingLandscapeTemplate[] stored = client.getFieldMappingLandscapeTemplates(false);
        assertEquals(expected, names(stored));
        for (FieldMappingLandscapeTemplate template : stored) {
            // Applies only to the bundled defaults: a name starting with "Default Mapping Rules
            // TF" must be FORWARD, any other default REVERSE, and every default must bring at
            // least one rule.
            if (template.getName().startsWith("Default Mapping Rules ")) { //$NON-NLS-1$
                assertEquals(FieldMappingKind.MAPPING_RULES, template.getKind());
                assertEquals(template.getName().startsWith("Default Mapping Rules TF") //$NON-NLS-1$
                        ? Directions.FORWARD : Directions.REVERSE, template.getDirection());
                assertFalse(template.getRules().isEmpty());
            }
        }
    }

    /** J33: name clashes answered with a new name, replace and cancel. */
    @Test
    public void clashesAreRenamedReplacedOrEndTheImport() throws Throwable {
        // Stored versions target BG_STATUS while the incoming ones target BG_PRIORITY, so the XML
        // shows which version survived each clash.
        for (String name : new String[] { "Alpha", "Beta", "Gamma" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            client.createFieldMappingLandscapeTemplate(template(name, Directions.FORWARD, "BG_STATUS")); //$NON-NLS-1$
        }
        List<IFieldMappingTemplate> incoming = new ArrayList<IFieldMappingTemplate>();
        for (String name : new String[] { "Alpha", "Beta", "Gamma" }) { //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            incoming.add(template(name, Directions.FORWARD, "BG_PRIORITY")); //$NON-NLS-1$
        }
        File file = new File(folder.getRoot(), "incoming.xml"); //$NON-NLS-1$
        // Writes the incoming templates as a file in the export format, encoded as UTF-8.
        Files.write(file.toPath(), CcfXmlHelper.xmlToString(CcfXmlHelper.createFieldMappingTemplateDocument(incoming))
                .getBytes("UTF-8")); //$NON-NLS-1$
        // Captured before the import, to prove that renamed and cancelled clashes leave the stored
        // templates unchanged.
        String alphaBefore = xml(stored("Alpha")); //$NON-NLS-1$
        String gammaBefore = xml(stored("Gamma")); //$NON-NLS-1$
        ui.answer(IMPORT, shell -> {
            press(button(shell, NEXT));
            find(page(shell), Text.class).get(0).setText(file.getPath());
            press(button(shell, FINISH));
        });
        // The three clash answers are given in the order Alpha, Beta, Gamma: Alpha gets a new
        // name, and OK stays disabled until one is typed.
        ui.answer(CLASH, shell -> {
            assertFalse(button(shell, OK).isEnabled());
            editableText(shell).setText("Alpha Two"); //$NON-NLS-1$
            press(button(shell, OK));
        });
        // Beta is answered with this button and then OK; the asserts expect the incoming Beta to
        // replace the stored one.
        ui.answer(CLASH, shell -> {
            press(button(shell, Messages.TemplateAlreadyExistsDialog_6));
            press(button(shell, OK));
        });
        // Cancel on Gamma ends the import, so Gamma keeps its stored version.
        ui.answer(CLASH, shell -> press(button(shell, IDialogConstants.CANCEL_LABEL)));

        run(new ImportFieldMappingTemplateAction(), landscapeTemplates);

        assertEquals(Arrays.asList("Alpha", "Alpha Two", "Beta", "Bug Rules", "Gamma", "Task Rules"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
                names(client.getFieldMappingLandscapeTemplates(false)));
        assertEquals(alphaBefore, xml(stored("Alpha"))); //$NON-NLS-1$
        // Renaming the incoming Alpha lets its XML be compared with the stored "Alpha Two".
        incoming.get(0).setName("Alpha Two"); //$NON-NLS-1$
        assertEquals(xml(incoming.get(0)), xml(stored("Alpha Two"))); //$NON-NLS-1$
        assertEquals(xml(incoming.get(1)), xml(stored("Beta"))); //$NON-NLS-1$
        assertEquals(gammaBefore, xml(stored("Gamma"))); //$NON-NLS-1$
    }

    /** J33: a clash renamed on import leaves the existing template as it was; a second clash with it is asked too. */
    @Test
    public void aRenamedClashLeavesTheExistingTemplateAsItWas() throws Throwable {
        // The app gets its own "Alpha" without rules, so both scopes clash on that name.
        client.createFieldMappingLandscapeTemplate(template("Alpha", Directions.FORWARD, "BG_STATUS")); //$NON-NLS-1$ //$NON-NLS-2$
        FieldMappingExternalAppTemplate appAlpha = new FieldMappingExternalAppTemplate();
        appAlpha.setName("Alpha"); //$NON-NLS-1$
        appAlpha.setKind(FieldMappingKind.MAPPING_RULES);
        appAlpha.setDirection(Directions.FORWARD);
        appAlpha.setParent(app);
        client.createFieldMappingExternalAppTemplate(appAlpha);
        // one name twice, as in an export of two template folders
        List<IFieldMappingTemplate> incoming = Arrays.asList(template("Alpha", Directions.FORWARD, "BG_PRIORITY"), //$NON-NLS-1$ //$NON-NLS-2$
                template("Alpha", Directions.FORWARD, "BG_SEVERITY")); //$NON-NLS-1$ //$NON-NLS-2$
        File file = new File(folder.getRoot(), "twice.xml"); //$NON-NLS-1$
        Files.write(file.toPath(), CcfXmlHelper.xmlToString(CcfXmlHelper.createFieldMappingTemplateDocument(incoming))
                .getBytes("UTF-8")); //$NON-NLS-1$
        // The same two answers are queued for each scope: the first incoming Alpha becomes "Alpha
        // Two", and the second still clashes with the existing Alpha and replaces it.
        for (Object site : new Object[] { landscapeTemplates, appTemplates }) {
            ui.answer(IMPORT, shell -> {
                press(button(shell, NEXT));
                find(page(shell), Text.class).get(0).setText(file.getPath());
                press(button(shell, FINISH));
            });
            ui.answer(CLASH, shell -> {
                editableText(shell).setText("Alpha Two"); //$NON-NLS-1$
                press(button(shell, OK));
            });
            ui.answer(CLASH, shell -> {
                press(button(shell, Messages.TemplateAlreadyExistsDialog_6));
                press(button(shell, OK));
            });
            run(new ImportFieldMappingTemplateAction(), site);
        }

        // In the landscape, the replaced Alpha is the second incoming one, with target
        // BG_SEVERITY.
        assertEquals(Arrays.asList("Alpha", "Alpha Two", "Bug Rules", "Task Rules"), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
                names(client.getFieldMappingLandscapeTemplates(false)));
        assertEquals(xml(incoming.get(1)), xml(stored("Alpha"))); //$NON-NLS-1$
        // In the app, the two names are the renamed and the replaced Alpha.
        assertEquals(Arrays.asList("Alpha", "Alpha Two"), names(client.getFieldMappingExternalAppTemplates(app))); //$NON-NLS-1$ //$NON-NLS-2$
    }

    // ---- data ----

    /** A mapping-rules template with a status rule through a value map. */
    private static FieldMappingLandscapeTemplate template(String name, Directions direction, String target) {
        // Example: template("Bug Rules", FORWARD, "BG_STATUS") gives one rule from status to
        // BG_STATUS through map "Status", with default "New" and the entry Open to "BG_STATUS
        // Open".
        FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
        template.setName(name);
        template.setKind(FieldMappingKind.MAPPING_RULES);
        template.setDirection(direction);
        FieldMappingRule rule = new FieldMappingRule();
        rule.setType(FieldMappingRuleType.DIRECT_VALUE_MAP);
        rule.setName("Status"); //$NON-NLS-1$
        rule.setSource("status"); //$NON-NLS-1$
        rule.setTarget(target);
        // The rule names its value map "Status", the name the map is given below.
        rule.setValueMap("Status"); //$NON-NLS-1$
        template.getRules().add(rule);
        FieldMappingValueMap map = new FieldMappingValueMap();
        map.setName("Status"); //$NON-NLS-1$
        map.setHasDefault(true);
        map.setDefaultValue("New"); //$NON-NLS-1$
        FieldMappingValueMapEntry entry = new FieldMappingValueMapEntry();
        entry.setSource("Open"); //$NON-NLS-1$
        // The entry's target is built from target, so templates that differ only in target also
        // differ in their value maps.
        entry.setTarget(target + " Open"); //$NON-NLS-1$
        map.getEntries().add(entry);
        template.getValueMaps().add(map);
        return template;
    }

    /**
     * Returns the first landscape template whose name matches exactly, case included; a missing
     * name fails the test.
     */
    private FieldMappingLandscapeTemplate stored(String name) throws Exception {
        for (FieldMappingLandscapeTemplate template : client.getFieldMappingLandscapeTemplates(false)) {
            if (template.getName().equals(name)) {
                return template;
            }
        }
        throw new AssertionError("No landscape template " + name); //$NON-NLS-1$
    }

    /**
     * Looks up the node by name below landscapeTemplates and casts it, so it only reaches
     * landscape templates.
     */
    private FieldMappingTemplateSite templateSite(String name) {
        return (FieldMappingTemplateSite) SiteTestSupport.child(landscapeTemplates, name);
    }

    /**
     * Sorted without regard to case: "alpha", "Beta" and "bug" stay in that order.
     */
    private static List<String> names(IFieldMappingTemplate[] templates) {
        List<String> names = new ArrayList<String>();
        for (IFieldMappingTemplate template : templates) {
            names.add(template.getName());
        }
        Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
        return names;
    }

    /** The templates in the export format, sorted by name: equal text means equal templates. */
    private static String xml(IFieldMappingTemplate... templates) throws Exception {
        // Sorting a copy leaves the caller's array in its order, which sorting the list from
        // Arrays.asList directly would change.
        List<IFieldMappingTemplate> list = new ArrayList<IFieldMappingTemplate>(Arrays.asList(templates));
        Collections.sort(list);
        return CcfXmlHelper.xmlToString(CcfXmlHelper.createFieldMappingTemplateDocument(list));
    }

    // ---- UI ----

    /** Runs the action on the selection while the queued answers are given; checks them all given. */
    private void run(IActionDelegate action, Object selected) throws Throwable {
        // Any dialog without a queued answer is refused while the action runs; the run fails the
        // test when UiTestSupport.run returns false.
        ui.refuseOtherDialogs();
        assertTrue(UiTestSupport.run(action, selected));
        ui.check();
    }

    /**
     * Returns the first Text, in find order, without the READ_ONLY style, so read-only texts in a
     * dialog are passed over.
     */
    private static Text editableText(Composite root) {
        for (Text text : find(root, Text.class)) {
            if ((text.getStyle() & SWT.READ_ONLY) == 0) {
                return text;
            }
        }
        throw new AssertionError("No editable text"); //$NON-NLS-1$
    }

    /**
     * Returns the first item whose text matches exactly, or fails the test.
     */
    private static TreeItem item(TreeItem[] items, String text) {
        for (TreeItem item : items) {
            if (text.equals(item.getText())) {
                return item;
            }
        }
        throw new AssertionError("No tree item " + text); //$NON-NLS-1$
    }

    /**
     * setExpanded sends no SWT event, so the Expand event is first sent to the tree with the item
     * set, for listeners that fill children on expand, and the item is then expanded so those
     * children can be chosen.
     */
    private static void expand(TreeItem item) {
        Event event = new Event();
        event.item = item;
        item.getParent().notifyListeners(SWT.Expand, event);
        item.setExpanded(true);
    }
}
