package com.galroto.ccf.ui.tests;

import com.danube.scrumworks.api2.client.stub.ScrumWorksStubState;
import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.desktop.GalroToCredentialsStore;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.UserData;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.osgi.service.prefs.Preferences;

/**
 * Stand-in data files and entities, stored sites and the site tree of the tests; answers dialogs
 * as {@link UiTestSupport} does.
 */
class SiteTestSupport extends UiTestSupport {

    private static int count;

    private final List<String> descriptions = new ArrayList<String>();

    /** A new master URL; it contains "CCFMaster" as the base URL of a TeamForge integration does. */
    static String newUrl(String name) {
        return "http://" + name + System.currentTimeMillis() + "-" + (++count) + ".sites.test/CCFMaster"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** Writes the data file of the stand-in master at url. */
    static void writeMaster(String url, MasterData data) throws Exception {
        write(dataFile("master-", url), data); //$NON-NLS-1$
    }

    /** Writes the data file of the stand-in TeamForge server at url. */
    static void writeTeamForge(String url, TeamForgeData data) throws Exception {
        write(TeamForgeServer.getDataFile(url), data);
    }

    /** Writes the data file of the stand-in ScrumWorks server whose WSDL is at url. */
    static void writeScrumWorks(String url, ScrumWorksStubState data) throws Exception {
        write(ScrumWorksStubState.fileFor(new URL(url)), data);
    }

    /** Writes the data file the cscript stand-in answers from for a Quality Center URL. */
    static void writeQualityCenter(String url, String content) throws Exception {
        File file = dataFile("qualitycenter-", url); //$NON-NLS-1$
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("<qualitycenter>" + content + "</qualitycenter>") //$NON-NLS-1$ //$NON-NLS-2$
                .getBytes(StandardCharsets.UTF_8));
    }

    /** The data file of the stand-in server at url, its name starting with prefix. */
    static File dataFile(String prefix, String url) {
        String dir = System.getProperty("galroto.stubs.dir", //$NON-NLS-1$
                System.getProperty("user.home") + File.separator + ".galroto-stubs"); //$NON-NLS-1$ //$NON-NLS-2$
        return new File(dir, prefix + url.replaceAll("[^A-Za-z0-9.-]", "_") + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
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

    /** A participant of a system kind. */
    static Participant participant(String systemId, String kind) {
        Participant participant = new Participant();
        participant.setSystemId(systemId);
        participant.setSystemKind(kind);
        return participant;
    }

    /** Stores a landscape setting on the master. */
    static void landscapeConfig(CcfMasterClient client, Landscape landscape, String name, String value) throws Exception {
        LandscapeConfig config = new LandscapeConfig();
        config.setLandscape(landscape);
        config.setName(name);
        config.setVal(value);
        client.createLandscapeConfig(config);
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

    /** A running direction of a mapping, not stored yet. */
    static RepositoryMappingDirection runningDirection(RepositoryMapping mapping, Directions kind) {
        RepositoryMappingDirection direction = new RepositoryMappingDirection();
        direction.setRepositoryMapping(mapping);
        direction.setDirection(kind);
        direction.setStatus(RepositoryMappingDirectionStatus.RUNNING);
        return direction;
    }

    /** A field mapping of a direction, not stored yet. */
    static FieldMapping fieldMapping(String name, FieldMappingKind kind, FieldMappingScope scope,
            RepositoryMappingDirection parent) {
        FieldMapping fieldMapping = new FieldMapping();
        fieldMapping.setName(name);
        fieldMapping.setKind(kind);
        fieldMapping.setScope(scope);
        fieldMapping.setParent(parent);
        return fieldMapping;
    }

    /** A TeamForge user. */
    static UserData teamForgeUser(String username, String password) {
        UserData user = new UserData();
        user.setUsername(username);
        user.setPassword(password);
        return user;
    }

    /** A TeamForge where user "connector" (password "pw") is a member of project proj1001, "Project A" at projects.a. */
    static TeamForgeData teamForge() {
        TeamForgeData teamForge = new TeamForgeData();
        teamForge.getUsers().add(teamForgeUser("connector", "pw")); //$NON-NLS-1$ //$NON-NLS-2$
        ProjectData project = new ProjectData();
        project.setId("proj1001"); //$NON-NLS-1$
        project.setPath("projects.a"); //$NON-NLS-1$
        project.setTitle("Project A"); //$NON-NLS-1$
        project.getMembers().add("connector"); //$NON-NLS-1$
        teamForge.getProjects().add(project);
        return teamForge;
    }

    /** A tracker field of a type (null for none) with values. */
    static FieldDO field(String name, String type, String... values) {
        FieldDO field = new FieldDO();
        field.setName(name);
        field.setFieldType(type);
        List<FieldValueDO> fieldValues = new ArrayList<FieldValueDO>();
        for (String value : values) {
            FieldValueDO fieldValue = new FieldValueDO();
            fieldValue.setValue(value);
            fieldValues.add(fieldValue);
        }
        field.setValues(fieldValues.toArray(new FieldValueDO[0]));
        return field;
    }

    /** Stores a site with its URL only, as the plug-in keeps it (removed again by {@link #finish()}). */
    Preferences storeSite(String description, String url) throws Exception {
        Preferences node = CcfLandscapeSite.getParentPreferences().node(description);
        node.put("url", url); //$NON-NLS-1$
        removeLater(description);
        return node;
    }

    /** Stores a site as the plug-in keeps it (removed again by {@link #finish()}). */
    void storeSite(String description, String url, String user, String password) throws Exception {
        Preferences node = storeSite(description, url);
        node.put("user", user); //$NON-NLS-1$
        node.flush();
        GalroToCredentialsStore.getInstance().setPassword(
                com.galroto.desktop.Activator.getAuthorizationNodeName(url, user), password, false);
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

    /** The direction node of a kind below a mapping node. */
    static RepositoryMappingDirectionSite directionSite(RepositoryMappingSite mappingSite, Directions kind) {
        for (IGalroToSite site : mappingSite.getChildren()) {
            if (site instanceof RepositoryMappingDirectionSite
                    && ((RepositoryMappingDirectionSite) site).getRepositoryMappingDirection().getDirection().equals(kind)) {
                return (RepositoryMappingDirectionSite) site;
            }
        }
        throw new AssertionError(kind);
    }

    /** The texts of the labels of a dialog, joined by new lines. */
    static String labelText(Composite shell) {
        StringBuilder text = new StringBuilder();
        for (Label label : find(shell, Label.class)) {
            text.append(label.getText()).append('\n');
        }
        return text.toString();
    }

    /** Removes the stored sites and refreshes the sites view, then {@link #check()}. */
    void finish() throws Throwable {
        for (String description : descriptions) {
            if (stored(description)) {
                CcfLandscapeSite.getParentPreferences().node(description).removeNode();
            }
        }
        CcfLandscapeSite.getParentPreferences().flush();
        if (GalroToSiteView.getView() != null) {
            GalroToSiteView.getView().refresh();
        }
        check();
    }
}
