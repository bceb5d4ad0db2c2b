/*
 * Drives the field-mapping edit wizard end to end for a mapping linked to a shared external-app
 * template. setUp points the plugin preferences at a local mapping program found by stub and turns
 * off server-side scripts, and tearDown restores both defaults. The test first builds the data
 * through trackerToDefects: a landscape, a forward repository mapping direction, a template and a
 * field mapping linked to it. It then queues a dialog answer that chooses a local copy and presses
 * Finish, and runs the action on the node that linkedMappingSite finds. Afterwards it finds the
 * copy stored at direction scope, applies its XSLT rule to a sample artifact with transform, and
 * checks that the template gained no XSLT rule.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.SiteTestSupport.field;
import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.SiteTestSupport.landscapeConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participantConfig;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;
import static com.galroto.ccf.ui.tests.SiteTestSupport.teamForgeUser;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.wizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.EditFieldMappingAction;
import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TrackerData;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.w3c.dom.Node;

/**
 * J22c: a MapForce field mapping linked to a project template, edited through EditFieldMappingAction
 * into a local copy. The wizard reads the layouts of the TeamForge tracker (TeamForge stand-in) and
 * of the Quality Center project (the bundled scripts, answered by the cscript stand-in), writes their
 * schemas, runs the MapForce stand-in and stores its XSLT. Needs stubs/cscript on the PATH and
 * GALROTO_STUBS_DIR set to the folder of galroto.stubs.dir.
 */
public class EditFieldMappingWizardTest {

    /**
     * Name given to both the template and the linked field mapping; the stored local copy must
     * keep it, and linkedMappingSite reports it when no node is found.
     */
    private static final String NAME = "Tracker to Defect"; //$NON-NLS-1$

    /**
     * Shared plugin preference store; values set in setUp outlive the test unless they are reset,
     * which is why tearDown resets both keys.
     */
    private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
    private FieldMappingTestSupport data;
    /**
     * Set by trackerToDefects and read after the action to list the field mappings stored on that
     * direction, so trackerToDefects must run first.
     */
    private RepositoryMappingDirection direction;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        // Makes the wizard run its layout scripts locally rather than on the server.
        preferences.setValue("pref_run_scripts_on_server", false); //$NON-NLS-1$
        // stub throws an AssertionError when no stubs/mapforce/mapforce file exists in the working
        // folder or any of its parents, so setUp fails before any test runs.
        preferences.setValue("pref_mapforce_path", stub("mapforce/mapforce").getPath()); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @After
    public void tearDown() {
        preferences.setToDefault("pref_run_scripts_on_server"); //$NON-NLS-1$
        preferences.setToDefault("pref_mapforce_path"); //$NON-NLS-1$
    }

    @Test
    public void mapForceMapsTheSameNamedFieldsIntoALocalCopy() throws Throwable {
        RepositoryMappingSite mappingSite = trackerToDefects();
        // The answer is queued before the action runs and its outcome is checked by data.check
        // once run returns.
        data.answer(shell -> {
            List<Button> radios = new ArrayList<Button>();
            // Collects the radio buttons of the current wizard page in the order find returns
            // them; the first of them is pressed below.
            for (Button button : find(page(shell), Button.class)) {
                if ((button.getStyle() & SWT.RADIO) != 0) {
                    radios.add(button);
                }
            }
            press(radios.get(0)); // edit a local copy, not the shared template
            press(button(shell, IDialogConstants.FINISH_LABEL));
            // A wizard that finishes disposes its shell; if the shell is still open, Finish was
            // refused, and the page's error message becomes the failure text.
            if (!shell.isDisposed()) {
                throw new AssertionError(wizard(shell).getCurrentPage().getErrorMessage());
            }
        });
        run(new EditFieldMappingAction(), linkedMappingSite(mappingSite));
        data.check();

        // Keeps the last stored mapping at direction scope; the linked mapping at external-app
        // scope is skipped by the scope check.
        FieldMapping copy = null;
        for (FieldMapping stored : data.client.getFieldMappings(direction, false)) {
            if (stored.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
                copy = stored;
            }
        }
        assertEquals(NAME, copy.getName());
        // ruleOf picks the rule of the given type, whose content is the stylesheet the wizard
        // stored for the copy.
        String xslt = ruleOf(copy.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT).getXmlContent();
        // Only same-named fields map: description and status reach BG_DESCRIPTION and BG_STATUS,
        // while title matches no column, so no BG_SUMMARY element appears; the expected text is
        // the list of name=text pairs built by transform.
        assertEquals("[BG_DESCRIPTION=Broken, BG_STATUS=Open]", transform(xslt, //$NON-NLS-1$
                "<artifact><title>T</title><description>Broken</description><status>Open</status></artifact>")); //$NON-NLS-1$
        // The template itself must hold no XSLT rule, so the edit went into the copy only.
        assertNull(ruleOf(data.client.getFieldMappingExternalAppTemplates(data.externalApp, false)[0].getRules(),
                FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT));
    }

    /**
     * Tracker tracker1001 (title, description, status) mapped forward to the defects of project P
     * in domain D (BG_SUMMARY, BG_DESCRIPTION, BG_STATUS), with the MapForce mapping NAME linked to
     * a project template; the landscape holds both servers' URLs and logins.
     */
    private RepositoryMappingSite trackerToDefects() throws Exception {
        // A per-run number makes both server addresses unique, so the server data written for this
        // run cannot collide with data from another run.
        long n = System.nanoTime();
        String teamForgeUrl = "http://tf-" + n + ".example"; //$NON-NLS-1$ //$NON-NLS-2$
        String qualityCenterUrl = "http://qc-" + n + ".example/qcbin"; //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = data.externalApp.getLandscape();
        // Logins for both servers are stored on the landscape; they must match the users written
        // into the server data below.
        landscapeConfig(data.client, landscape, "ccf.landscape.tf.username", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(data.client, landscape, "ccf.landscape.tf.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(data.client, landscape, "ccf.landscape.qc.username", "qcuser"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(data.client, landscape, "ccf.landscape.qc.password", "qcsecret"); //$NON-NLS-1$ //$NON-NLS-2$
        // Each address is stored on its own participant, the tracker side and the defect side.
        participantConfig(data.client, landscape.getTeamForge(), "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
        participantConfig(data.client, landscape.getParticipant(), "ccf.participant.qc.url", qualityCenterUrl); //$NON-NLS-1$

        TeamForgeData teamForge = new TeamForgeData();
        teamForge.getUsers().add(teamForgeUser("admin", "secret")); //$NON-NLS-1$ //$NON-NLS-2$
        TrackerData tracker = new TrackerData();
        tracker.setId("tracker1001"); //$NON-NLS-1$
        tracker.getFields().add(field("title", null)); //$NON-NLS-1$
        tracker.getFields().add(field("description", null)); //$NON-NLS-1$
        // status carries two allowed values, while title and description carry none.
        tracker.getFields().add(field("status", null, "Open", "Closed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        teamForge.getTrackers().add(tracker);
        // Writes the tracker data under its address, so the wizard can read the tracker's layout
        // from there.
        SiteTestSupport.writeTeamForge(teamForgeUrl, teamForge);
        // The project layout the scripts answer with: domain D, project P, table BUG with three
        // fields, BG_SUMMARY required and BG_STATUS limited to New and Closed.
        SiteTestSupport.writeQualityCenter(qualityCenterUrl, "<user name='qcuser' password='qcsecret'/><domain name='D'><project name='P'>" //$NON-NLS-1$
                + "<table name='BUG'><field ColumnName='BG_SUMMARY' ColumnType='char' UserLabel='Summary' IsRequired='-1'/>" //$NON-NLS-1$
                + "<field ColumnName='BG_DESCRIPTION' ColumnType='memo' UserLabel='Description'/>" //$NON-NLS-1$
                + "<field ColumnName='BG_STATUS' ColumnType='char' UserLabel='Status'><value>New</value><value>Closed</value></field>" //$NON-NLS-1$
                + "</table></project></domain>"); //$NON-NLS-1$

        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(data.externalApp);
        mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
        // The participant id combines domain D and project P from the layout written above.
        mapping.setParticipantRepositoryId("D-P"); //$NON-NLS-1$
        // The created mapping replaces the local object, so the direction and the site node below
        // work with the server's copy.
        mapping = data.client.createRepositoryMapping(mapping);
        // Only a forward direction is created; the template and the field mapping below are
        // forward as well.
        direction = data.client.createRepositoryMappingDirection(runningDirection(mapping, Directions.FORWARD));
        FieldMappingExternalAppTemplate template = new FieldMappingExternalAppTemplate();
        template.setName(NAME);
        template.setKind(FieldMappingKind.MAPFORCE);
        template.setDirection(Directions.FORWARD);
        template.setParent(data.externalApp);
        data.client.createFieldMappingExternalAppTemplate(template);
        // Created at external-app scope under the template's name, this is the mapping that the
        // test later finds as linked.
        data.client.createFieldMapping(fieldMapping(NAME, FieldMappingKind.MAPFORCE, FieldMappingScope.EXTERNAL_APP, direction));
        CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(data.url);
        // The node is built around the created mapping and a landscape node for the test server's
        // address.
        return new RepositoryMappingSite(mapping, landscapeSite, 0);
    }

    /** The node of the linked mapping below the mapping's direction node. */
    private static FieldMappingSite linkedMappingSite(RepositoryMappingSite mappingSite) {
        // Walks the direction nodes and returns the first field-mapping node under any of them;
        // with one direction and one mapping, that is the linked mapping.
        for (IGalroToSite directionSite : mappingSite.getChildren()) {
            for (IGalroToSite site : directionSite.getChildren()) {
                if (site instanceof FieldMappingSite) {
                    return (FieldMappingSite) site;
                }
            }
        }
        // Failing with NAME shows which mapping was expected.
        throw new AssertionError(NAME);
    }

    /** A stand-in program below the repository's stubs folder, found upwards from the working folder. */
    private static File stub(String path) {
        // Starts from the absolute working folder, because new File("") has no parent until it is
        // made absolute, and climbs until getParentFile returns null at the root.
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) { //$NON-NLS-1$
            File file = new File(dir, "stubs/" + path); //$NON-NLS-1$
            // isFile rules out a folder with the same name.
            if (file.isFile()) {
                return file;
            }
        }
        throw new AssertionError(path);
    }

    /** The "name=text" of each element the XSLT makes of the document. */
    private static String transform(String xslt, String document) throws Exception {
        DOMResult result = new DOMResult();
        // Compiles the stylesheet and then applies it to the document; a stylesheet or transform
        // error throws instead of returning a result.
        TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xslt)))
                .transform(new StreamSource(new StringReader(document)), result);
        List<String> elements = new ArrayList<String>();
        // The first child of the result's document node is the output's root element, whose
        // element children are read in order.
        Node root = result.getNode().getFirstChild();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            // Text and other non-element children are skipped.
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add(child.getNodeName() + "=" + child.getTextContent()); //$NON-NLS-1$
            }
        }
        // List.toString gives the bracketed, comma-separated form, for example
        // [BG_DESCRIPTION=Broken, BG_STATUS=Open].
        return elements.toString();
    }
}
