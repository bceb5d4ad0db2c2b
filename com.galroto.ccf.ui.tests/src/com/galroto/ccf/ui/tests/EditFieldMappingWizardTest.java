package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.button;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.find;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.page;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.press;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.ruleOf;
import static com.galroto.ccf.ui.tests.FieldMappingTestSupport.wizard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.actions.EditFieldMappingAction;
import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.TrackerData;
import com.galroto.teamforge.api.server.UserData;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.viewers.StructuredSelection;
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

    private static final String NAME = "Tracker to Defect"; //$NON-NLS-1$

    private final IPreferenceStore preferences = Activator.getDefault().getPreferenceStore();
    private FieldMappingTestSupport data;
    private RepositoryMappingDirection direction;

    @Before
    public void setUp() throws Exception {
        data = new FieldMappingTestSupport();
        preferences.setValue("pref_run_scripts_on_server", false); //$NON-NLS-1$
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
        EditFieldMappingAction action = new EditFieldMappingAction();
        Action proxy = new Action() {
        };
        action.selectionChanged(proxy, new StructuredSelection(linkedMappingSite(mappingSite)));
        data.answer(shell -> {
            List<Button> radios = new ArrayList<Button>();
            for (Button button : find(page(shell), Button.class)) {
                if ((button.getStyle() & SWT.RADIO) != 0) {
                    radios.add(button);
                }
            }
            press(radios.get(0)); // edit a local copy, not the shared template
            press(button(shell, IDialogConstants.FINISH_LABEL));
            if (!shell.isDisposed()) {
                throw new AssertionError(wizard(shell).getCurrentPage().getErrorMessage());
            }
        });
        action.run(proxy);
        data.checkAnswers();

        FieldMapping copy = null;
        for (FieldMapping stored : data.client.getFieldMappings(direction, false)) {
            if (stored.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
                copy = stored;
            }
        }
        assertEquals(NAME, copy.getName());
        String xslt = ruleOf(copy.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT).getXmlContent();
        assertEquals("[BG_DESCRIPTION=Broken, BG_STATUS=Open]", transform(xslt, //$NON-NLS-1$
                "<artifact><title>T</title><description>Broken</description><status>Open</status></artifact>")); //$NON-NLS-1$
        assertNull(ruleOf(data.client.getFieldMappingExternalAppTemplates(data.externalApp, false)[0].getRules(),
                FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT));
    }

    /**
     * Tracker tracker1001 (title, description, status) mapped forward to the defects of project P
     * in domain D (BG_SUMMARY, BG_DESCRIPTION, BG_STATUS), with the MapForce mapping NAME linked to
     * a project template; the landscape holds both servers' URLs and logins.
     */
    private RepositoryMappingSite trackerToDefects() throws Exception {
        long n = System.nanoTime();
        String teamForgeUrl = "http://tf-" + n + ".example"; //$NON-NLS-1$ //$NON-NLS-2$
        String qualityCenterUrl = "http://qc-" + n + ".example/qcbin"; //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = data.externalApp.getLandscape();
        landscapeConfig(landscape, "ccf.landscape.tf.username", "admin"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(landscape, "ccf.landscape.tf.password", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(landscape, "ccf.landscape.qc.username", "qcuser"); //$NON-NLS-1$ //$NON-NLS-2$
        landscapeConfig(landscape, "ccf.landscape.qc.password", "qcsecret"); //$NON-NLS-1$ //$NON-NLS-2$
        participantConfig(data.client, landscape.getTeamForge(), "ccf.participant.tf.url", teamForgeUrl); //$NON-NLS-1$
        participantConfig(data.client, landscape.getParticipant(), "ccf.participant.qc.url", qualityCenterUrl); //$NON-NLS-1$

        TeamForgeData teamForge = new TeamForgeData();
        UserData user = new UserData();
        user.setUsername("admin"); //$NON-NLS-1$
        user.setPassword("secret"); //$NON-NLS-1$
        teamForge.getUsers().add(user);
        TrackerData tracker = new TrackerData();
        tracker.setId("tracker1001"); //$NON-NLS-1$
        tracker.getFields().add(field("title")); //$NON-NLS-1$
        tracker.getFields().add(field("description")); //$NON-NLS-1$
        tracker.getFields().add(field("status", "Open", "Closed")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        teamForge.getTrackers().add(tracker);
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
        writeQualityCenter(qualityCenterUrl, "<user name='qcuser' password='qcsecret'/><domain name='D'><project name='P'>" //$NON-NLS-1$
                + "<table name='BUG'><field ColumnName='BG_SUMMARY' ColumnType='char' UserLabel='Summary' IsRequired='-1'/>" //$NON-NLS-1$
                + "<field ColumnName='BG_DESCRIPTION' ColumnType='memo' UserLabel='Description'/>" //$NON-NLS-1$
                + "<field ColumnName='BG_STATUS' ColumnType='char' UserLabel='Status'><value>New</value><value>Closed</value></field>" //$NON-NLS-1$
                + "</table></project></domain>"); //$NON-NLS-1$

        RepositoryMapping mapping = new RepositoryMapping();
        mapping.setExternalApp(data.externalApp);
        mapping.setTeamForgeRepositoryId("tracker1001"); //$NON-NLS-1$
        mapping.setParticipantRepositoryId("D-P"); //$NON-NLS-1$
        mapping = data.client.createRepositoryMapping(mapping);
        direction = new RepositoryMappingDirection();
        direction.setRepositoryMapping(mapping);
        direction.setDirection(Directions.FORWARD);
        direction.setStatus(RepositoryMappingDirectionStatus.RUNNING);
        direction = data.client.createRepositoryMappingDirection(direction);
        FieldMappingExternalAppTemplate template = new FieldMappingExternalAppTemplate();
        template.setName(NAME);
        template.setKind(FieldMappingKind.MAPFORCE);
        template.setDirection(Directions.FORWARD);
        template.setParent(data.externalApp);
        data.client.createFieldMappingExternalAppTemplate(template);
        FieldMapping linked = new FieldMapping();
        linked.setName(NAME);
        linked.setKind(FieldMappingKind.MAPFORCE);
        linked.setScope(FieldMappingScope.EXTERNAL_APP);
        linked.setParent(direction);
        data.client.createFieldMapping(linked);
        CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(data.url);
        return new RepositoryMappingSite(mapping, landscapeSite, 0);
    }

    /** The node of the linked mapping below the mapping's direction node. */
    private static FieldMappingSite linkedMappingSite(RepositoryMappingSite mappingSite) {
        for (IGalroToSite directionSite : mappingSite.getChildren()) {
            for (IGalroToSite site : directionSite.getChildren()) {
                if (site instanceof FieldMappingSite) {
                    return (FieldMappingSite) site;
                }
            }
        }
        throw new AssertionError(NAME);
    }

    /** Writes the data file the cscript stand-in answers from for a Quality Center URL. */
    static void writeQualityCenter(String url, String content) throws Exception {
        File file = new File(System.getProperty("galroto.stubs.dir"), //$NON-NLS-1$
                "qualitycenter-" + url.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<qualitycenter>" + content + "</qualitycenter>") //$NON-NLS-1$ //$NON-NLS-2$
                .getBytes(StandardCharsets.UTF_8));
    }

    /** A stand-in program below the repository's stubs folder, found upwards from the working folder. */
    private static File stub(String path) {
        for (File dir = new File("").getAbsoluteFile(); dir != null; dir = dir.getParentFile()) { //$NON-NLS-1$
            File file = new File(dir, "stubs/" + path); //$NON-NLS-1$
            if (file.isFile()) {
                return file;
            }
        }
        throw new AssertionError(path);
    }

    /** The "name=text" of each element the XSLT makes of the document. */
    private static String transform(String xslt, String document) throws Exception {
        DOMResult result = new DOMResult();
        TransformerFactory.newInstance().newTransformer(new StreamSource(new StringReader(xslt)))
                .transform(new StreamSource(new StringReader(document)), result);
        List<String> elements = new ArrayList<String>();
        Node root = result.getNode().getFirstChild();
        for (Node child = root.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                elements.add(child.getNodeName() + "=" + child.getTextContent()); //$NON-NLS-1$
            }
        }
        return elements.toString();
    }

    private void landscapeConfig(Landscape landscape, String name, String value) throws Exception {
        LandscapeConfig config = new LandscapeConfig();
        config.setLandscape(landscape);
        config.setName(name);
        config.setVal(value);
        data.client.createLandscapeConfig(config);
    }

    /** Stores a participant setting on the master. */
    static void participantConfig(CcfMasterClient client, Participant participant, String name, String value)
            throws Exception {
        ParticipantConfig config = new ParticipantConfig();
        config.setParticipant(participant);
        config.setName(name);
        config.setVal(value);
        client.createParticipantConfig(config);
    }

    private static FieldDO field(String name, String... values) {
        FieldDO field = new FieldDO();
        field.setName(name);
        List<FieldValueDO> fieldValues = new ArrayList<FieldValueDO>();
        for (String value : values) {
            FieldValueDO fieldValue = new FieldValueDO();
            fieldValue.setValue(value);
            fieldValues.add(fieldValue);
        }
        field.setValues(fieldValues.toArray(new FieldValueDO[0]));
        return field;
    }
}
