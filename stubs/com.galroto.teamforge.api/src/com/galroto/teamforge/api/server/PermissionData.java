/* Stand-in for the TeamForge server (not the real product): a user's permissions on a project's integrated application. */
package com.galroto.teamforge.api.server;

import java.util.ArrayList;
import java.util.List;

/**
 * The permission names one user holds on one project's link to an integrated application.
 */
public class PermissionData {
    private String username;
    private String projectId;
    private String projIntegratedAppId;
    private List<String> permissions = new ArrayList<>();

    /** @return the user name */
    public String getUsername() {
        return username;
    }

    /** @param username the user name */
    public void setUsername(String username) {
        this.username = username;
    }

    /** @return the project id */
    public String getProjectId() {
        return projectId;
    }

    /** @param projectId the project id */
    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    /** @return the id of the project's link to the application */
    public String getProjIntegratedAppId() {
        return projIntegratedAppId;
    }

    /** @param projIntegratedAppId the id of the project's link to the application */
    public void setProjIntegratedAppId(String projIntegratedAppId) {
        this.projIntegratedAppId = projIntegratedAppId;
    }

    /** @return the permission names */
    public List<String> getPermissions() {
        return permissions;
    }

    /** @param permissions the permission names */
    public void setPermissions(List<String> permissions) {
        this.permissions = permissions;
    }
}
