/* Stand-in for TeamForge's SOAP client library (not the real product): a document's data object. */
package com.galroto.teamforge.api.docman;

/**
 * A document in a document folder, with the details given when it was created.
 */
public class DocumentDO {
    private String id;
    private String folderId;
    private String title;
    private String description;
    private String versionComment;
    private String status;
    private boolean locked;
    private int version;
    private String createdBy;

    /** @return the document id, e.g. {@code doc1001} */
    public String getId() {
        return id;
    }

    /** @param id the document id */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the id of the containing folder */
    public String getFolderId() {
        return folderId;
    }

    /** @param folderId the id of the containing folder */
    public void setFolderId(String folderId) {
        this.folderId = folderId;
    }

    /** @return the title (the file name it was created with) */
    public String getTitle() {
        return title;
    }

    /** @param title the title */
    public void setTitle(String title) {
        this.title = title;
    }

    /** @return the description */
    public String getDescription() {
        return description;
    }

    /** @param description the description */
    public void setDescription(String description) {
        this.description = description;
    }

    /** @return the comment of the current version */
    public String getVersionComment() {
        return versionComment;
    }

    /** @param versionComment the comment of the current version */
    public void setVersionComment(String versionComment) {
        this.versionComment = versionComment;
    }

    /** @return the status value */
    public String getStatus() {
        return status;
    }

    /** @param status the status value */
    public void setStatus(String status) {
        this.status = status;
    }

    /** @return whether the document is locked */
    public boolean isLocked() {
        return locked;
    }

    /** @param locked whether the document is locked */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /** @return the current version number (1 for a new document) */
    public int getVersion() {
        return version;
    }

    /** @param version the current version number */
    public void setVersion(int version) {
        this.version = version;
    }

    /** @return the user name of the creator */
    public String getCreatedBy() {
        return createdBy;
    }

    /** @param createdBy the user name of the creator */
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
}
