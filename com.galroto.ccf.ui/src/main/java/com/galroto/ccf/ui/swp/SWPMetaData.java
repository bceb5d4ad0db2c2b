package com.galroto.ccf.ui.swp;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.danube.scrumworks.api2.client.Sprint;
import com.danube.scrumworks.api2.client.Team;
import com.danube.scrumworks.api2.client.Theme;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What the plug-in knows about ScrumWorks repositories: the kind of a participant repository id
 * ("Name(productId)-Kind") and the TeamForge tracker fields that synchronizing each kind needs,
 * with the values ScrumWorks gives them.
 */
public final class SWPMetaData {

    /**
     * The kinds of ScrumWorks repositories. {@link #toString()} gives the repository id suffix,
     * which is also the participant's entity type.
     */
    public enum SWPType {
        /** Product backlog items. */
        PBI("PBI"), //$NON-NLS-1$
        /** Tasks of backlog items. */
        TASK("Task"), //$NON-NLS-1$
        /** Products. */
        PRODUCT("Product"), //$NON-NLS-1$
        /** Releases of products. */
        RELEASE("Release"), //$NON-NLS-1$
        /** Themes, teams and sprints of a product (source only). */
        METADATA("MetaData"), //$NON-NLS-1$
        /** Any other suffix. */
        UNKNOWN("Unknown"); //$NON-NLS-1$

        private final String suffix;

        SWPType(String suffix) {
            this.suffix = suffix;
        }

        /**
         * Returns the repository id suffix, e.g. "Task".
         */
        @Override
        public String toString() {
            return suffix;
        }
    }

    /**
     * A TeamForge tracker field that synchronization needs: its name and type.
     */
    public enum TrackerField {
        /** The product's themes. */
        THEMES("Themes", FieldDO.FIELD_TYPE_MULTI_SELECT), //$NON-NLS-1$
        /** The product's sprints, as "team start - end -- sprint". */
        TEAM_SPRINT("Team/Sprint", FieldDO.FIELD_TYPE_SINGLE_SELECT), //$NON-NLS-1$
        /** A backlog item's benefit. */
        BENEFIT("Benefit", FieldDO.FIELD_TYPE_TEXT), //$NON-NLS-1$
        /** A backlog item's penalty. */
        PENALTY("Penalty", FieldDO.FIELD_TYPE_TEXT), //$NON-NLS-1$
        /** A task's point person, when it is not mapped to the assigned-to user. */
        POINT_PERSON("Point Person", FieldDO.FIELD_TYPE_TEXT); //$NON-NLS-1$

        private final String fieldName;
        private final String fieldType;

        TrackerField(String fieldName, String fieldType) {
            this.fieldName = fieldName;
            this.fieldType = fieldType;
        }

        /**
         * Returns the TeamForge field name.
         */
        public String getFieldName() {
            return fieldName;
        }

        /**
         * Returns the TeamForge field type, a {@code FieldDO.FIELD_TYPE_} constant.
         */
        public String getFieldType() {
            return fieldType;
        }
    }

    private SWPMetaData() {
    }

    /**
     * Returns the kind named by the suffix after the last "-", e.g. TASK for "Foo(12)-Task";
     * UNKNOWN for null, no "-" or another suffix.
     */
    public static SWPType retrieveSWPTypeFromRepositoryId(String repositoryId) {
        if (repositoryId != null) {
            String suffix = repositoryId.substring(repositoryId.lastIndexOf('-') + 1);
            for (SWPType type : SWPType.values()) {
                if (type != SWPType.UNKNOWN && type.toString().equals(suffix)
                        && repositoryId.length() > suffix.length()) {
                    return type;
                }
            }
        }
        return SWPType.UNKNOWN;
    }

    /**
     * Returns the tracker fields that synchronizing a repository of the kind needs: backlog items
     * need themes, sprints, benefit and penalty, the metadata of a product its themes and sprints,
     * tasks the point person; products and releases go to planning folders and need none.
     */
    public static TrackerField[] getTrackerFields(SWPType type) {
        switch (type) {
        case PBI:
            return new TrackerField[] { TrackerField.THEMES, TrackerField.TEAM_SPRINT,
                    TrackerField.BENEFIT, TrackerField.PENALTY };
        case METADATA:
            return new TrackerField[] { TrackerField.THEMES, TrackerField.TEAM_SPRINT };
        case TASK:
            return new TrackerField[] { TrackerField.POINT_PERSON };
        default:
            return new TrackerField[0];
        }
    }

    /**
     * Returns the values a select field takes from ScrumWorks (themes or sprints of the product),
     * none for a text field.
     *
     * @param timezone the ScrumWorks server's time zone, for the sprint days; null for GMT
     */
    public static List<String> getValues(TrackerField field, ScrumWorksAPIService endpoint,
            long productId, String timezone) {
        if (field == TrackerField.THEMES) {
            return getThemeValues(endpoint, productId);
        } else if (field == TrackerField.TEAM_SPRINT) {
            return getTeamSprintValues(endpoint, productId, timezone);
        }
        return new ArrayList<String>();
    }

    /**
     * Returns the names of the product's themes, each once, in the server's order.
     */
    public static List<String> getThemeValues(ScrumWorksAPIService endpoint, long productId) {
        Set<String> values = new LinkedHashSet<String>();
        for (Theme theme : endpoint.getThemes(productId)) {
            values.add(theme.getName());
        }
        return new ArrayList<String>(values);
    }

    /**
     * Returns the product's sprints, formatted by
     * {@link ScrumWorksCcfParticipant#getTeamSprintStringRepresentation}, each once, in the server's
     * order. Sprints of unknown teams are skipped.
     */
    public static List<String> getTeamSprintValues(ScrumWorksAPIService endpoint, long productId,
            String timezone) {
        String zone = timezone == null || timezone.length() == 0
                ? ScrumWorksCcfParticipant.GMT_TIME_ZONE_STRING : timezone;
        Team[] teams = endpoint.getTeams();
        Set<String> values = new LinkedHashSet<String>();
        for (Sprint sprint : endpoint.getSprints(productId)) {
            for (Team team : teams) {
                if (team.getId() == sprint.getTeamId()) {
                    values.add(ScrumWorksCcfParticipant.getTeamSprintStringRepresentation(sprint, team, zone));
                }
            }
        }
        return new ArrayList<String>(values);
    }

    /**
     * Returns the values of a TeamForge tracker field, or null when the tracker has no such field.
     */
    public static List<String> getFieldValues(TFSoapClient soapClient, String trackerId,
            String fieldName) throws RemoteException {
        for (FieldDO field : soapClient.getConnection().getTrackerClient().getFields(trackerId)) {
            if (fieldName.equals(field.getName())) {
                List<String> values = new ArrayList<String>();
                for (FieldValueDO value : field.getValues()) {
                    values.add(value.getValue());
                }
                return values;
            }
        }
        return null;
    }

    /**
     * Makes the values the only values of a TeamForge tracker field.
     */
    public static void setFieldValues(TFSoapClient soapClient, String trackerId, String fieldName,
            List<String> values) throws RemoteException {
        soapClient.getConnection().getTrackerClient().setFieldValues(trackerId, fieldName,
                toFieldValues(values));
    }

    /**
     * Returns field values with the given texts, none of them the default.
     */
    public static FieldValueDO[] toFieldValues(List<String> values) {
        FieldValueDO[] result = new FieldValueDO[values.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = new FieldValueDO();
            result[i].setValue(values.get(i));
        }
        return result;
    }
}
