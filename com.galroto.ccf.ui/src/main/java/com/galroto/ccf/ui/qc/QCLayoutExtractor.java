package com.galroto.ccf.ui.qc;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.QualityCenterField;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.core.IRepositoryLayoutExtractor;

import java.util.Arrays;
import java.util.List;

import org.w3c.dom.Document;

/**
 * Reads the layout of a Quality Center defect or requirement repository, either through the
 * CCF Master (preference {@code pref_run_scripts_on_server}) or with the bundled scripts run
 * locally.
 */
public class QCLayoutExtractor implements IRepositoryLayoutExtractor {

    /** Column names ending so hold a release; they get the release names as values. */
    private static final String RELEASE_COLUMN_SUFFIX = "_REL"; //$NON-NLS-1$

    /** Column names ending so hold a release cycle; they get the cycle names as values. */
    private static final String CYCLE_COLUMN_SUFFIX = "_RCYC"; //$NON-NLS-1$

    private final String qcServerUrl;

    private final String user;

    private final String password;

    private final CcfMasterClient ccfMasterClient;

    private final boolean runOnServer;

    /**
     * @param qcServerUrl
     *            the Quality Center URL
     * @param user
     *            the Quality Center user
     * @param password
     *            the user's password, decoded
     * @param ccfMasterClient
     *            the master of the landscape; may be null when {@code runOnServer} is false
     * @param runOnServer
     *            whether the master reads the fields instead of the local scripts
     */
    public QCLayoutExtractor(String qcServerUrl, String user, String password,
            CcfMasterClient ccfMasterClient, boolean runOnServer) {
        this.qcServerUrl = qcServerUrl;
        this.user = user;
        this.password = password;
        this.ccfMasterClient = ccfMasterClient;
        this.runOnServer = runOnServer;
    }

    /**
     * Reads the fields of the repository's entity.
     *
     * @param participantRepositoryId
     *            {@code domain-project} for defects, {@code domain-project-requirementType} for
     *            requirements
     * @return the layout, artifact type {@link QualityCenterCcfParticipant#ENTITY_DEFECT} or
     *         {@link QualityCenterCcfParticipant#ENTITY_REQUIREMENT}
     * @throws Exception
     *             if the id is invalid or the fields cannot be read
     */
    public GenericArtifact getRepositoryLayout(String participantRepositoryId) throws Exception {
        boolean defects = QualityCenterCcfParticipant.isDefectRepository(participantRepositoryId);
        String domain = QualityCenterCcfParticipant.getDomain(participantRepositoryId);
        String project = QualityCenterCcfParticipant.getProject(participantRepositoryId);
        String requirementType = defects ? null
                : QualityCenterCcfParticipant.getRequirementType(participantRepositoryId);
        List<QualityCenterField> fields;
        List<String> releases = null;
        List<String> cycles = null;
        if (runOnServer) {
            fields = Arrays.asList(ccfMasterClient.getQualityCenterFields(ccfMasterClient.getLandscape(),
                    user, Activator.encodePassword(password), domain, project, requirementType));
        } else {
            Document document;
            if (defects) {
                document = VbsScriptUtility.getDefectFields(qcServerUrl, user, password, domain, project);
            } else {
                boolean supportsAllTypes = ccfMasterClient == null
                        || Activator.isCcfCoreVersion23orGreater(ccfMasterClient);
                document = VbsScriptUtility.getRequirementFields(qcServerUrl, user, password, domain,
                        project, requirementType, supportsAllTypes);
            }
            fields = VbsScriptUtility.getFields(document);
            releases = VbsScriptUtility.getReadableReleaseValues(document);
            cycles = VbsScriptUtility.getReadableReleaseCycleValues(document);
        }
        GenericArtifact layout = new GenericArtifact(defects ? QualityCenterCcfParticipant.ENTITY_DEFECT
                : QualityCenterCcfParticipant.ENTITY_REQUIREMENT);
        for (QualityCenterField field : fields) {
            GenericArtifact.Field layoutField = layout.addField(field.getColumnName());
            layoutField.setFriendlyName(field.getUserLabel());
            layoutField.setValueType(getValueType(field.getColumnType()));
            layoutField.setMultiValue(field.isMultiValue());
            if (field.getFieldValues() != null) {
                layoutField.getValues().addAll(field.getFieldValues());
            }
            if (layoutField.getValues().isEmpty() && field.getColumnName() != null) {
                if (releases != null && field.getColumnName().endsWith(RELEASE_COLUMN_SUFFIX)) {
                    layoutField.getValues().addAll(releases);
                } else if (cycles != null && field.getColumnName().endsWith(CYCLE_COLUMN_SUFFIX)) {
                    layoutField.getValues().addAll(cycles);
                }
            }
        }
        return layout;
    }

    /**
     * @param columnType
     *            a Quality Center column type
     * @return the layout value type: numbers and dates keep their kind, all else is text
     */
    private static String getValueType(String columnType) {
        if ("number".equalsIgnoreCase(columnType)) { //$NON-NLS-1$
            return GenericArtifact.TYPE_INTEGER;
        } else if ("date".equalsIgnoreCase(columnType)) { //$NON-NLS-1$
            return GenericArtifact.TYPE_DATE;
        }
        return GenericArtifact.TYPE_STRING;
    }
}
