package com.galroto.ccf.ui.tf;

import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.core.IRepositoryLayoutExtractor;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;

import org.eclipse.osgi.util.NLS;

/**
 * Reads the layout of a TeamForge repository: the fields of a tracker with their selectable
 * values, or the fixed fields of planning folders.
 */
public class TFLayoutExtractor implements IRepositoryLayoutExtractor {

    /** Fields of the planning folder repository, each with its value type. */
    private static final String[][] PLANNING_FOLDER_FIELDS = {
            { "title", GenericArtifact.TYPE_STRING }, //$NON-NLS-1$
            { "description", GenericArtifact.TYPE_STRING }, //$NON-NLS-1$
            { "parentFolderId", GenericArtifact.TYPE_STRING }, //$NON-NLS-1$
            { "startDate", GenericArtifact.TYPE_DATE }, //$NON-NLS-1$
            { "endDate", GenericArtifact.TYPE_DATE }, //$NON-NLS-1$
            { "status", GenericArtifact.TYPE_STRING } }; //$NON-NLS-1$

    private final String teamForgeUrl;

    private final String username;

    private final String password;

    /**
     * @param teamForgeUrl
     *            the TeamForge server URL
     * @param username
     *            the user to log in as
     * @param password
     *            the user's password, decoded
     */
    public TFLayoutExtractor(String teamForgeUrl, String username, String password) {
        this.teamForgeUrl = teamForgeUrl;
        this.username = username;
        this.password = password;
    }

    /**
     * @param teamForgeRepositoryId
     *            a TeamForge repository id
     * @return whether the id names a tracker (ids starting with "tracker"); every other id is the
     *         planning folder repository
     */
    public static boolean isTrackerRepository(String teamForgeRepositoryId) {
        return teamForgeRepositoryId.startsWith("tracker"); //$NON-NLS-1$
    }

    /**
     * Reads the layout of a tracker from the server, or gives the planning folder layout.
     *
     * @param teamForgeRepositoryId
     *            the repository id, e.g. {@code tracker1001} or {@code tracker1001-MetaData}
     * @return the layout, artifact type {@link TeamForgeCcfParticipant#ENTITY_TRACKER} or
     *         {@link TeamForgeCcfParticipant#ENTITY_PLANNING_FOLDER}
     * @throws Exception
     *             if the tracker's fields cannot be read
     */
    public GenericArtifact getRepositoryLayout(String teamForgeRepositoryId) throws Exception {
        if (!isTrackerRepository(teamForgeRepositoryId)) {
            GenericArtifact layout = new GenericArtifact(TeamForgeCcfParticipant.ENTITY_PLANNING_FOLDER);
            for (String[] field : PLANNING_FOLDER_FIELDS) {
                layout.addField(field[0]).setValueType(field[1]);
            }
            return layout;
        }
        String trackerId = Activator.getProjectOrTrackerId(teamForgeRepositoryId);
        FieldDO[] fields;
        try {
            fields = TFSoapClient.getSoapClient(teamForgeUrl, username, password).getConnection()
                    .getTrackerClient().getFields(trackerId);
        } catch (Exception e) {
            throw new Exception(NLS.bind(Messages.TFLayoutExtractor_0, trackerId, e.getMessage()), e);
        }
        GenericArtifact layout = new GenericArtifact(TeamForgeCcfParticipant.ENTITY_TRACKER);
        for (FieldDO field : fields) {
            GenericArtifact.Field layoutField = layout.addField(field.getName());
            for (FieldValueDO value : field.getValues()) {
                layoutField.getValues().add(value.getValue());
            }
        }
        return layout;
    }
}
