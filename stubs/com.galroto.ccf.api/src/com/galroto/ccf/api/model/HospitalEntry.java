/* Stand-in for the connector master's client library (not the real product): a quarantined artifact. */
package com.galroto.ccf.api.model;

import java.sql.Timestamp;

/**
 * An artifact the core could not synchronise ("hospital" entry).
 */
public class HospitalEntry extends CcfEntity {

    private String genericArtifact;
    private String errorCode;
    private boolean reprocessed;
    private RepositoryMappingDirection repositoryMappingDirection;
    private Timestamp timestamp;
    private String exceptionClassName;
    private String exceptionMessage;
    private String causeExceptionClassName;
    private String causeExceptionMessage;
    private String adaptorName;
    private String originatingComponent;
    private String sourceArtifactId;
    private String targetArtifactId;
    private String artifactType;

    /**
     * @return the artifact as XML text
     */
    public String getGenericArtifact() {
        return genericArtifact;
    }

    /**
     * @param genericArtifact the artifact as XML text
     */
    public void setGenericArtifact(String genericArtifact) {
        this.genericArtifact = genericArtifact;
    }

    /**
     * @return the error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * @param errorCode the error code
     */
    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the flag whether the entry was reprocessed
     */
    public boolean getReprocessed() {
        return reprocessed;
    }

    /**
     * @param reprocessed the flag whether the entry was reprocessed
     */
    public void setReprocessed(boolean reprocessed) {
        this.reprocessed = reprocessed;
    }

    /**
     * @return the direction the artifact came from
     */
    public RepositoryMappingDirection getRepositoryMappingDirection() {
        return repositoryMappingDirection;
    }

    /**
     * @param repositoryMappingDirection the direction the artifact came from
     */
    public void setRepositoryMappingDirection(RepositoryMappingDirection repositoryMappingDirection) {
        this.repositoryMappingDirection = repositoryMappingDirection;
    }

    /**
     * @return the time the artifact was quarantined
     */
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp the time the artifact was quarantined
     */
    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return the class name of the exception that quarantined the artifact
     */
    public String getExceptionClassName() {
        return exceptionClassName;
    }

    /**
     * @param exceptionClassName the class name of the exception that quarantined the artifact
     */
    public void setExceptionClassName(String exceptionClassName) {
        this.exceptionClassName = exceptionClassName;
    }

    /**
     * @return the message of that exception
     */
    public String getExceptionMessage() {
        return exceptionMessage;
    }

    /**
     * @param exceptionMessage the message of that exception
     */
    public void setExceptionMessage(String exceptionMessage) {
        this.exceptionMessage = exceptionMessage;
    }

    /**
     * @return the class name of its cause
     */
    public String getCauseExceptionClassName() {
        return causeExceptionClassName;
    }

    /**
     * @param causeExceptionClassName the class name of its cause
     */
    public void setCauseExceptionClassName(String causeExceptionClassName) {
        this.causeExceptionClassName = causeExceptionClassName;
    }

    /**
     * @return the message of its cause
     */
    public String getCauseExceptionMessage() {
        return causeExceptionMessage;
    }

    /**
     * @param causeExceptionMessage the message of its cause
     */
    public void setCauseExceptionMessage(String causeExceptionMessage) {
        this.causeExceptionMessage = causeExceptionMessage;
    }

    /**
     * @return the name of the adaptor that raised the exception
     */
    public String getAdaptorName() {
        return adaptorName;
    }

    /**
     * @param adaptorName the name of the adaptor that raised the exception
     */
    public void setAdaptorName(String adaptorName) {
        this.adaptorName = adaptorName;
    }

    /**
     * @return the component that raised the exception
     */
    public String getOriginatingComponent() {
        return originatingComponent;
    }

    /**
     * @param originatingComponent the component that raised the exception
     */
    public void setOriginatingComponent(String originatingComponent) {
        this.originatingComponent = originatingComponent;
    }

    /**
     * @return the id of the artifact in the source repository
     */
    public String getSourceArtifactId() {
        return sourceArtifactId;
    }

    /**
     * @param sourceArtifactId the id of the artifact in the source repository
     */
    public void setSourceArtifactId(String sourceArtifactId) {
        this.sourceArtifactId = sourceArtifactId;
    }

    /**
     * @return the id of the artifact in the target repository
     */
    public String getTargetArtifactId() {
        return targetArtifactId;
    }

    /**
     * @param targetArtifactId the id of the artifact in the target repository
     */
    public void setTargetArtifactId(String targetArtifactId) {
        this.targetArtifactId = targetArtifactId;
    }

    /**
     * @return the type of the artifact
     */
    public String getArtifactType() {
        return artifactType;
    }

    /**
     * @param artifactType the type of the artifact
     */
    public void setArtifactType(String artifactType) {
        this.artifactType = artifactType;
    }
}
