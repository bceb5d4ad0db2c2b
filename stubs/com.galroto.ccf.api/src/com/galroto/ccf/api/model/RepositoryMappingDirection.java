/* Stand-in for the connector master's client library (not the real product): one direction of a repository mapping. */
package com.galroto.ccf.api.model;

import java.sql.Timestamp;

/**
 * One direction of a repository mapping, with status, checkpoint, conflict policy and active field mapping.
 */
public class RepositoryMappingDirection extends CcfEntity {

    private Directions direction;
    private RepositoryMapping repositoryMapping;
    private RepositoryMappingDirectionStatus status;
    private FieldMapping activeFieldMapping;
    private ConflictResolutionPolicy conflictResolutionPolicy;
    private String lastSourceArtifactId;
    private String lastSourceArtifactVersion;
    private Timestamp lastSourceArtifactModificationDate;
    private String lastSourceArtifactModificationDateError;
    private RepositoryMappingDirectionConfig[] repositoryMappingDirectionConfigs = new RepositoryMappingDirectionConfig[0];

    /**
     * @return the direction kind
     */
    public Directions getDirection() {
        return direction;
    }

    /**
     * @param direction the direction kind
     */
    public void setDirection(Directions direction) {
        this.direction = direction;
    }

    /**
     * @return the repository mapping
     */
    public RepositoryMapping getRepositoryMapping() {
        return repositoryMapping;
    }

    /**
     * @param repositoryMapping the repository mapping
     */
    public void setRepositoryMapping(RepositoryMapping repositoryMapping) {
        this.repositoryMapping = repositoryMapping;
    }

    /**
     * @return the status
     */
    public RepositoryMappingDirectionStatus getStatus() {
        return status;
    }

    /**
     * @param status the status
     */
    public void setStatus(RepositoryMappingDirectionStatus status) {
        this.status = status;
    }

    /**
     * @return the active field mapping, may be null
     */
    public FieldMapping getActiveFieldMapping() {
        return activeFieldMapping;
    }

    /**
     * @param activeFieldMapping the active field mapping, may be null
     */
    public void setActiveFieldMapping(FieldMapping activeFieldMapping) {
        this.activeFieldMapping = activeFieldMapping;
    }

    /**
     * @return the conflict resolution policy
     */
    public ConflictResolutionPolicy getConflictResolutionPolicy() {
        return conflictResolutionPolicy;
    }

    /**
     * @param conflictResolutionPolicy the conflict resolution policy
     */
    public void setConflictResolutionPolicy(ConflictResolutionPolicy conflictResolutionPolicy) {
        this.conflictResolutionPolicy = conflictResolutionPolicy;
    }

    /**
     * @return the id of the last synchronised source artifact
     */
    public String getLastSourceArtifactId() {
        return lastSourceArtifactId;
    }

    /**
     * @param lastSourceArtifactId the id of the last synchronised source artifact
     */
    public void setLastSourceArtifactId(String lastSourceArtifactId) {
        this.lastSourceArtifactId = lastSourceArtifactId;
    }

    /**
     * @return the version of the last synchronised source artifact
     */
    public String getLastSourceArtifactVersion() {
        return lastSourceArtifactVersion;
    }

    /**
     * @param lastSourceArtifactVersion the version of the last synchronised source artifact
     */
    public void setLastSourceArtifactVersion(String lastSourceArtifactVersion) {
        this.lastSourceArtifactVersion = lastSourceArtifactVersion;
    }

    /**
     * @return the modification date of the last synchronised source artifact
     */
    public Timestamp getLastSourceArtifactModificationDate() {
        return lastSourceArtifactModificationDate;
    }

    /**
     * @param lastSourceArtifactModificationDate the modification date of the last synchronised source artifact
     */
    public void setLastSourceArtifactModificationDate(Timestamp lastSourceArtifactModificationDate) {
        this.lastSourceArtifactModificationDate = lastSourceArtifactModificationDate;
    }

    /**
     * @return the text shown when the modification date is missing
     */
    public String getLastSourceArtifactModificationDateError() {
        return lastSourceArtifactModificationDateError;
    }

    /**
     * @param lastSourceArtifactModificationDateError the text shown when the modification date is missing
     */
    public void setLastSourceArtifactModificationDateError(String lastSourceArtifactModificationDateError) {
        this.lastSourceArtifactModificationDateError = lastSourceArtifactModificationDateError;
    }

    /**
     * @return the settings, never null
     */
    public RepositoryMappingDirectionConfig[] getRepositoryMappingDirectionConfigs() {
        if (repositoryMappingDirectionConfigs == null) {
            return new RepositoryMappingDirectionConfig[0];
        }
        return repositoryMappingDirectionConfigs;
    }

    /**
     * @param repositoryMappingDirectionConfigs the settings, never null
     */
    public void setRepositoryMappingDirectionConfigs(RepositoryMappingDirectionConfig[] repositoryMappingDirectionConfigs) {
        this.repositoryMappingDirectionConfigs = repositoryMappingDirectionConfigs;
    }

    /**
     * @return the names of the settings, in order
     */
    public String[] getRepositoryMappingDirectionConfigNames() {
        RepositoryMappingDirectionConfig[] configs = getRepositoryMappingDirectionConfigs();
        String[] names = new String[configs.length];
        for (int i = 0; i < configs.length; i++) {
            names[i] = configs[i].getName();
        }
        return names;
    }

    /**
     * @param name a setting name
     * @return the value of the first setting of that name, null when there is none
     */
    public String getRepositoryMappingDirectionConfigValue(String name) {
        for (RepositoryMappingDirectionConfig config : getRepositoryMappingDirectionConfigs()) {
            if (config.getName() != null && config.getName().equals(name)) {
                return config.getVal();
            }
        }
        return null;
    }
}
