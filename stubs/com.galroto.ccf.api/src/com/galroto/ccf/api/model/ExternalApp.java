/* Stand-in for the connector master's client library (not the real product): a TeamForge project of a landscape. */
package com.galroto.ccf.api.model;

/**
 * A TeamForge project (integrated app) of a landscape; transient query objects carry only the link id.
 */
public class ExternalApp extends CcfEntity {

    private String linkId;
    private String projectPath;
    private String projectTitle;
    private Landscape landscape;

    /**
     * @return the project integrated app id
     */
    public String getLinkId() {
        return linkId;
    }

    /**
     * @param linkId the project integrated app id
     */
    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    /**
     * @return the project path
     */
    public String getProjectPath() {
        return projectPath;
    }

    /**
     * @param projectPath the project path
     */
    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    /**
     * @return the project title
     */
    public String getProjectTitle() {
        return projectTitle;
    }

    /**
     * @param projectTitle the project title
     */
    public void setProjectTitle(String projectTitle) {
        this.projectTitle = projectTitle;
    }

    /**
     * @return the landscape
     */
    public Landscape getLandscape() {
        return landscape;
    }

    /**
     * @param landscape the landscape
     */
    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }
}
