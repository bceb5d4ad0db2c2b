/* Stand-in for TeamForge's SOAP client library (not the real product): a project's data object. */
package com.galroto.teamforge.api.main;

/**
 * A TeamForge project: id (e.g. {@code proj1001}), path (e.g. {@code projects.foo}) and title.
 */
public class ProjectDO {
    private String id;
    private String path;
    private String title;

    /** @return the project id */
    public String getId() {
        return id;
    }

    /** @param id the project id */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the project path, e.g. {@code projects.foo} */
    public String getPath() {
        return path;
    }

    /** @param path the project path */
    public void setPath(String path) {
        this.path = path;
    }

    /** @return the project title */
    public String getTitle() {
        return title;
    }

    /** @param title the project title */
    public void setTitle(String title) {
        this.title = title;
    }
}
