/* Stand-in for TeamForge's SOAP client library (not the real product): a planning folder's data object. */
package com.galroto.teamforge.api.planning;

/**
 * A planning folder of a project; {@code parentFolderId} is null for a top-level folder.
 */
public class PlanningFolderDO {
    private String id;
    private String projectId;
    private String parentFolderId;
    private String title;

    /** @return the folder id, e.g. {@code plan1001} */
    public String getId() {
        return id;
    }

    /** @param id the folder id */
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

    /** @return the parent folder id, or null at the top level */
    public String getParentFolderId() {
        return parentFolderId;
    }

    /** @param parentFolderId the parent folder id, or null at the top level */
    public void setParentFolderId(String parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /** @return the folder title */
    public String getTitle() {
        return title;
    }

    /** @param title the folder title */
    public void setTitle(String title) {
        this.title = title;
    }
}
