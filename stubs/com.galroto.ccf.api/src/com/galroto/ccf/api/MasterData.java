/* Stand-in for the connector master's client library (not the real product): the state of a stand-in master. */
package com.galroto.ccf.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreProperty;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.IdentityMapping;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.LogFile;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.api.model.QualityCenterField;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;

/**
 * The whole state of one stand-in master, kept as one file per master URL in the folder of the
 * system property {@code galroto.stubs.dir} (default {@code ~/.galroto-stubs}), named
 * {@code master-<url>.xml} where every character of the URL other than letters, digits, '.' and
 * '-' becomes '_'. The file is in {@link java.beans.XMLEncoder} format; every call of
 * {@link CcfMasterClient} reads it and every change writes it back. A missing file is an empty
 * master. Without capabilities the master reports no versions and the participant kinds TF, QC,
 * SWP and GENERIC.
 * <p>
 * Entities refer to each other by object reference (XMLEncoder {@code idref}); a reference to an
 * entity with the id of a stored one stands for the stored one. Entities without an id get one
 * when read. Hospital entries point to their repository mapping direction, log files and core
 * statuses to their direction, core properties name their direction kind (null for both).
 * Example:
 * <pre>
 * &lt;java class="java.beans.XMLDecoder"&gt;
 *  &lt;object class="com.galroto.ccf.api.MasterData"&gt;
 *   &lt;void property="users"&gt;&lt;void method="add"&gt;
 *    &lt;object class="com.galroto.ccf.api.MasterUser"&gt;
 *     &lt;void property="username"&gt;&lt;string&gt;admin&lt;/string&gt;&lt;/void&gt;
 *     &lt;void property="password"&gt;&lt;string&gt;secret&lt;/string&gt;&lt;/void&gt;
 *    &lt;/object&gt;
 *   &lt;/void&gt;&lt;/void&gt;
 *  &lt;/object&gt;
 * &lt;/java&gt;
 * </pre>
 */
public class MasterData {

    private long nextId;
    private Capabilities capabilities;
    private List<MasterUser> users = new ArrayList<>();
    private List<String> timezones = new ArrayList<>();
    private List<String> qualityCenterDomains = new ArrayList<>();
    private Map<String, List<QualityCenterField>> qualityCenterFields = new HashMap<>();
    private List<Landscape> landscapes = new ArrayList<>();
    private List<Participant> participants = new ArrayList<>();
    private List<LandscapeConfig> landscapeConfigs = new ArrayList<>();
    private List<ParticipantConfig> participantConfigs = new ArrayList<>();
    private List<Direction> directions = new ArrayList<>();
    private List<DirectionConfig> directionConfigs = new ArrayList<>();
    private List<CcfCoreStatus> ccfCoreStatuses = new ArrayList<>();
    private List<CcfCoreProperty> ccfCoreProperties = new ArrayList<>();
    private List<LogFile> logFiles = new ArrayList<>();
    private List<ExternalApp> externalApps = new ArrayList<>();
    private List<RepositoryMapping> repositoryMappings = new ArrayList<>();
    private List<RepositoryMappingDirection> repositoryMappingDirections = new ArrayList<>();
    private List<FieldMapping> fieldMappings = new ArrayList<>();
    private List<FieldMappingLandscapeTemplate> fieldMappingLandscapeTemplates = new ArrayList<>();
    private List<FieldMappingExternalAppTemplate> fieldMappingExternalAppTemplates = new ArrayList<>();
    private List<IdentityMapping> identityMappings = new ArrayList<>();
    private List<HospitalEntry> hospitalEntries = new ArrayList<>();

    /**
     * @return the next id to give out (raised above every stored id when needed)
     */
    public long getNextId() {
        return nextId;
    }

    /**
     * @param nextId the next id to give out (raised above every stored id when needed)
     */
    public void setNextId(long nextId) {
        this.nextId = nextId;
    }

    /**
     * @return the capabilities, null for the default: no versions and the participant kinds TF,
     *         QC, SWP and GENERIC
     */
    public Capabilities getCapabilities() {
        return capabilities;
    }

    /**
     * @param capabilities the capabilities, null for the default (see {@link #getCapabilities()})
     */
    public void setCapabilities(Capabilities capabilities) {
        this.capabilities = capabilities;
    }

    /**
     * @return the users; when empty, any user and password is accepted
     */
    public List<MasterUser> getUsers() {
        return users;
    }

    /**
     * @param users the users; when empty, any user and password is accepted
     */
    public void setUsers(List<MasterUser> users) {
        this.users = users;
    }

    /**
     * @return the time zone ids offered by the master; when empty, {@link CcfMasterClient#getTimezones()} returns null
     */
    public List<String> getTimezones() {
        return timezones;
    }

    /**
     * @param timezones the time zone ids offered by the master; when empty, {@link CcfMasterClient#getTimezones()} returns null
     */
    public void setTimezones(List<String> timezones) {
        this.timezones = timezones;
    }

    /**
     * @return the Quality Center domains the master can reach
     */
    public List<String> getQualityCenterDomains() {
        return qualityCenterDomains;
    }

    /**
     * @param qualityCenterDomains the Quality Center domains the master can reach
     */
    public void setQualityCenterDomains(List<String> qualityCenterDomains) {
        this.qualityCenterDomains = qualityCenterDomains;
    }

    /**
     * @return the fields of each Quality Center repository the master can read, keyed by
     *         repository id ({@code domain-project} or {@code domain-project-requirementType})
     */
    public Map<String, List<QualityCenterField>> getQualityCenterFields() {
        return qualityCenterFields;
    }

    /**
     * @param qualityCenterFields the fields of each Quality Center repository, keyed by repository id
     */
    public void setQualityCenterFields(Map<String, List<QualityCenterField>> qualityCenterFields) {
        this.qualityCenterFields = qualityCenterFields;
    }

    /**
     * @return the landscapes; the first one is the landscape of the master
     */
    public List<Landscape> getLandscapes() {
        return landscapes;
    }

    /**
     * @param landscapes the landscapes; the first one is the landscape of the master
     */
    public void setLandscapes(List<Landscape> landscapes) {
        this.landscapes = landscapes;
    }

    /**
     * @return the participants
     */
    public List<Participant> getParticipants() {
        return participants;
    }

    /**
     * @param participants the participants
     */
    public void setParticipants(List<Participant> participants) {
        this.participants = participants;
    }

    /**
     * @return the landscape settings
     */
    public List<LandscapeConfig> getLandscapeConfigs() {
        return landscapeConfigs;
    }

    /**
     * @param landscapeConfigs the landscape settings
     */
    public void setLandscapeConfigs(List<LandscapeConfig> landscapeConfigs) {
        this.landscapeConfigs = landscapeConfigs;
    }

    /**
     * @return the participant settings
     */
    public List<ParticipantConfig> getParticipantConfigs() {
        return participantConfigs;
    }

    /**
     * @param participantConfigs the participant settings
     */
    public void setParticipantConfigs(List<ParticipantConfig> participantConfigs) {
        this.participantConfigs = participantConfigs;
    }

    /**
     * @return the directions
     */
    public List<Direction> getDirections() {
        return directions;
    }

    /**
     * @param directions the directions
     */
    public void setDirections(List<Direction> directions) {
        this.directions = directions;
    }

    /**
     * @return the direction settings
     */
    public List<DirectionConfig> getDirectionConfigs() {
        return directionConfigs;
    }

    /**
     * @param directionConfigs the direction settings
     */
    public void setDirectionConfigs(List<DirectionConfig> directionConfigs) {
        this.directionConfigs = directionConfigs;
    }

    /**
     * @return the core statuses, one per direction
     */
    public List<CcfCoreStatus> getCcfCoreStatuses() {
        return ccfCoreStatuses;
    }

    /**
     * @param ccfCoreStatuses the core statuses, one per direction
     */
    public void setCcfCoreStatuses(List<CcfCoreStatus> ccfCoreStatuses) {
        this.ccfCoreStatuses = ccfCoreStatuses;
    }

    /**
     * @return the configurable core properties
     */
    public List<CcfCoreProperty> getCcfCoreProperties() {
        return ccfCoreProperties;
    }

    /**
     * @param ccfCoreProperties the configurable core properties
     */
    public void setCcfCoreProperties(List<CcfCoreProperty> ccfCoreProperties) {
        this.ccfCoreProperties = ccfCoreProperties;
    }

    /**
     * @return the core log files with their text
     */
    public List<LogFile> getLogFiles() {
        return logFiles;
    }

    /**
     * @param logFiles the core log files with their text
     */
    public void setLogFiles(List<LogFile> logFiles) {
        this.logFiles = logFiles;
    }

    /**
     * @return the external apps
     */
    public List<ExternalApp> getExternalApps() {
        return externalApps;
    }

    /**
     * @param externalApps the external apps
     */
    public void setExternalApps(List<ExternalApp> externalApps) {
        this.externalApps = externalApps;
    }

    /**
     * @return the repository mappings
     */
    public List<RepositoryMapping> getRepositoryMappings() {
        return repositoryMappings;
    }

    /**
     * @param repositoryMappings the repository mappings
     */
    public void setRepositoryMappings(List<RepositoryMapping> repositoryMappings) {
        this.repositoryMappings = repositoryMappings;
    }

    /**
     * @return the repository mapping directions
     */
    public List<RepositoryMappingDirection> getRepositoryMappingDirections() {
        return repositoryMappingDirections;
    }

    /**
     * @param repositoryMappingDirections the repository mapping directions
     */
    public void setRepositoryMappingDirections(List<RepositoryMappingDirection> repositoryMappingDirections) {
        this.repositoryMappingDirections = repositoryMappingDirections;
    }

    /**
     * @return the field mappings
     */
    public List<FieldMapping> getFieldMappings() {
        return fieldMappings;
    }

    /**
     * @param fieldMappings the field mappings
     */
    public void setFieldMappings(List<FieldMapping> fieldMappings) {
        this.fieldMappings = fieldMappings;
    }

    /**
     * @return the landscape templates
     */
    public List<FieldMappingLandscapeTemplate> getFieldMappingLandscapeTemplates() {
        return fieldMappingLandscapeTemplates;
    }

    /**
     * @param fieldMappingLandscapeTemplates the landscape templates
     */
    public void setFieldMappingLandscapeTemplates(List<FieldMappingLandscapeTemplate> fieldMappingLandscapeTemplates) {
        this.fieldMappingLandscapeTemplates = fieldMappingLandscapeTemplates;
    }

    /**
     * @return the external-app templates
     */
    public List<FieldMappingExternalAppTemplate> getFieldMappingExternalAppTemplates() {
        return fieldMappingExternalAppTemplates;
    }

    /**
     * @param fieldMappingExternalAppTemplates the external-app templates
     */
    public void setFieldMappingExternalAppTemplates(List<FieldMappingExternalAppTemplate> fieldMappingExternalAppTemplates) {
        this.fieldMappingExternalAppTemplates = fieldMappingExternalAppTemplates;
    }

    /**
     * @return the identity mappings
     */
    public List<IdentityMapping> getIdentityMappings() {
        return identityMappings;
    }

    /**
     * @param identityMappings the identity mappings
     */
    public void setIdentityMappings(List<IdentityMapping> identityMappings) {
        this.identityMappings = identityMappings;
    }

    /**
     * @return the hospital entries
     */
    public List<HospitalEntry> getHospitalEntries() {
        return hospitalEntries;
    }

    /**
     * @param hospitalEntries the hospital entries
     */
    public void setHospitalEntries(List<HospitalEntry> hospitalEntries) {
        this.hospitalEntries = hospitalEntries;
    }
}
