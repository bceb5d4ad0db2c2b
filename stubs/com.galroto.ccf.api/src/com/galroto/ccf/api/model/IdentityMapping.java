/* Stand-in for the connector master's client library (not the real product): a pair of synchronised artifacts. */
package com.galroto.ccf.api.model;

import java.sql.Timestamp;

/**
 * A pair of synchronised artifact ids of a repository mapping.
 */
public class IdentityMapping extends CcfEntity {

    private String artifactType;
    private String depChildSourceArtifactId;
    private String depChildSourceRepositoryId;
    private String depChildTargetArtifactId;
    private String depChildTargetRepositoryId;
    private String depParentSourceArtifactId;
    private String depParentSourceRepositoryId;
    private String depParentTargetArtifactId;
    private String depParentTargetRepositoryId;
    private String description;
    private String sourceArtifactId;
    private String sourceArtifactVersion;
    private String targetArtifactId;
    private String targetArtifactVersion;
    private Timestamp sourceLastModificationTime;
    private Timestamp targetLastModificationTime;
    private RepositoryMapping repositoryMapping;

    /**
     * @return the artifact type
     */
    public String getArtifactType() {
        return artifactType;
    }

    /**
     * @param artifactType the artifact type
     */
    public void setArtifactType(String artifactType) {
        this.artifactType = artifactType;
    }

    /**
     * @return the dep child source artifact id
     */
    public String getDepChildSourceArtifactId() {
        return depChildSourceArtifactId;
    }

    /**
     * @param depChildSourceArtifactId the dep child source artifact id
     */
    public void setDepChildSourceArtifactId(String depChildSourceArtifactId) {
        this.depChildSourceArtifactId = depChildSourceArtifactId;
    }

    /**
     * @return the dep child source repository id
     */
    public String getDepChildSourceRepositoryId() {
        return depChildSourceRepositoryId;
    }

    /**
     * @param depChildSourceRepositoryId the dep child source repository id
     */
    public void setDepChildSourceRepositoryId(String depChildSourceRepositoryId) {
        this.depChildSourceRepositoryId = depChildSourceRepositoryId;
    }

    /**
     * @return the dep child target artifact id
     */
    public String getDepChildTargetArtifactId() {
        return depChildTargetArtifactId;
    }

    /**
     * @param depChildTargetArtifactId the dep child target artifact id
     */
    public void setDepChildTargetArtifactId(String depChildTargetArtifactId) {
        this.depChildTargetArtifactId = depChildTargetArtifactId;
    }

    /**
     * @return the dep child target repository id
     */
    public String getDepChildTargetRepositoryId() {
        return depChildTargetRepositoryId;
    }

    /**
     * @param depChildTargetRepositoryId the dep child target repository id
     */
    public void setDepChildTargetRepositoryId(String depChildTargetRepositoryId) {
        this.depChildTargetRepositoryId = depChildTargetRepositoryId;
    }

    /**
     * @return the dep parent source artifact id
     */
    public String getDepParentSourceArtifactId() {
        return depParentSourceArtifactId;
    }

    /**
     * @param depParentSourceArtifactId the dep parent source artifact id
     */
    public void setDepParentSourceArtifactId(String depParentSourceArtifactId) {
        this.depParentSourceArtifactId = depParentSourceArtifactId;
    }

    /**
     * @return the dep parent source repository id
     */
    public String getDepParentSourceRepositoryId() {
        return depParentSourceRepositoryId;
    }

    /**
     * @param depParentSourceRepositoryId the dep parent source repository id
     */
    public void setDepParentSourceRepositoryId(String depParentSourceRepositoryId) {
        this.depParentSourceRepositoryId = depParentSourceRepositoryId;
    }

    /**
     * @return the dep parent target artifact id
     */
    public String getDepParentTargetArtifactId() {
        return depParentTargetArtifactId;
    }

    /**
     * @param depParentTargetArtifactId the dep parent target artifact id
     */
    public void setDepParentTargetArtifactId(String depParentTargetArtifactId) {
        this.depParentTargetArtifactId = depParentTargetArtifactId;
    }

    /**
     * @return the dep parent target repository id
     */
    public String getDepParentTargetRepositoryId() {
        return depParentTargetRepositoryId;
    }

    /**
     * @param depParentTargetRepositoryId the dep parent target repository id
     */
    public void setDepParentTargetRepositoryId(String depParentTargetRepositoryId) {
        this.depParentTargetRepositoryId = depParentTargetRepositoryId;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the source artifact id
     */
    public String getSourceArtifactId() {
        return sourceArtifactId;
    }

    /**
     * @param sourceArtifactId the source artifact id
     */
    public void setSourceArtifactId(String sourceArtifactId) {
        this.sourceArtifactId = sourceArtifactId;
    }

    /**
     * @return the source artifact version
     */
    public String getSourceArtifactVersion() {
        return sourceArtifactVersion;
    }

    /**
     * @param sourceArtifactVersion the source artifact version
     */
    public void setSourceArtifactVersion(String sourceArtifactVersion) {
        this.sourceArtifactVersion = sourceArtifactVersion;
    }

    /**
     * @return the target artifact id
     */
    public String getTargetArtifactId() {
        return targetArtifactId;
    }

    /**
     * @param targetArtifactId the target artifact id
     */
    public void setTargetArtifactId(String targetArtifactId) {
        this.targetArtifactId = targetArtifactId;
    }

    /**
     * @return the target artifact version
     */
    public String getTargetArtifactVersion() {
        return targetArtifactVersion;
    }

    /**
     * @param targetArtifactVersion the target artifact version
     */
    public void setTargetArtifactVersion(String targetArtifactVersion) {
        this.targetArtifactVersion = targetArtifactVersion;
    }

    /**
     * @return the source last modification time
     */
    public Timestamp getSourceLastModificationTime() {
        return sourceLastModificationTime;
    }

    /**
     * @param sourceLastModificationTime the source last modification time
     */
    public void setSourceLastModificationTime(Timestamp sourceLastModificationTime) {
        this.sourceLastModificationTime = sourceLastModificationTime;
    }

    /**
     * @return the target last modification time
     */
    public Timestamp getTargetLastModificationTime() {
        return targetLastModificationTime;
    }

    /**
     * @param targetLastModificationTime the target last modification time
     */
    public void setTargetLastModificationTime(Timestamp targetLastModificationTime) {
        this.targetLastModificationTime = targetLastModificationTime;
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
}
