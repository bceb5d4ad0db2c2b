/* Stand-in for TeamForge's SOAP client library (not the real product): a project's link to an integrated application. */
package com.galroto.teamforge.api.pluggable;

/**
 * The link of one project to one integrated application.
 */
public class LinkPluggableComponentRow {
    private String projIntegratedAppId;
    private String integratedAppId;
    private String projectId;
    private String projectPathString;

    /** @return the id of this link (the per-project application id) */
    public String getProjIntegratedAppId() {
        return projIntegratedAppId;
    }

    /** @param projIntegratedAppId the id of this link */
    public void setProjIntegratedAppId(String projIntegratedAppId) {
        this.projIntegratedAppId = projIntegratedAppId;
    }

    /** @return the plug id of the linked application */
    public String getIntegratedAppId() {
        return integratedAppId;
    }

    /** @param integratedAppId the plug id of the linked application */
    public void setIntegratedAppId(String integratedAppId) {
        this.integratedAppId = integratedAppId;
    }

    /** @return the id of the linked project */
    public String getProjectId() {
        return projectId;
    }

    /** @param projectId the id of the linked project */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /** @return the path of the linked project (filled in from the project when read) */
    public String getProjectPathString() {
        return projectPathString;
    }

    /** @param projectPathString the path of the linked project */
    public void setProjectPathString(String projectPathString) {
        this.projectPathString = projectPathString;
    }
}
