/* Stand-in for TeamForge's SOAP client library (not the real product): a tracker's data object. */
package com.galroto.teamforge.api.tracker;

/**
 * A TeamForge tracker: id (e.g. {@code tracker1001}), owning project id and title.
 */
public class TrackerDO {
    private String id;
    private String projectId;
    private String title;

    /** @return the tracker id */
    public String getId() {
        return id;
    }

    /** @param id the tracker id */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the id of the owning project */
    public String getProjectId() {
        return projectId;
    }

    /** @param projectId the id of the owning project */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /** @return the tracker title */
    public String getTitle() {
        return title;
    }

    /** @param title the tracker title */
    public void setTitle(String title) {
        this.title = title;
    }
}
