/* Stand-in for the TeamForge server (not the real product): everything one server stores. */
package com.galroto.teamforge.api.server;

import com.galroto.teamforge.api.docman.DocumentFolderDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.util.ArrayList;
import java.util.List;

/**
 * The state of one TeamForge server, kept by {@link TeamForgeServer} as an XMLEncoder file.
 */
public class TeamForgeData {
    private List<UserData> users = new ArrayList<>();
    private List<ProjectData> projects = new ArrayList<>();
    private List<TrackerData> trackers = new ArrayList<>();
    private List<DocumentFolderDO> documentFolders = new ArrayList<>();
    private List<DocumentData> documents = new ArrayList<>();
    private List<PluggableComponentRow> pluggableComponents = new ArrayList<>();
    private List<LinkPluggableComponentRow> pluggableComponentLinks = new ArrayList<>();
    private List<PermissionData> integratedAppPermissions = new ArrayList<>();

    /** @return the users */
    public List<UserData> getUsers() {
        return users;
    }

    /** @param users the users */
    public void setUsers(List<UserData> users) {
        this.users = users;
    }

    /** @return the projects */
    public List<ProjectData> getProjects() {
        return projects;
    }

    /** @param projects the projects */
    public void setProjects(List<ProjectData> projects) {
        this.projects = projects;
    }

    /** @return the trackers of all projects */
    public List<TrackerData> getTrackers() {
        return trackers;
    }

    /** @param trackers the trackers of all projects */
    public void setTrackers(List<TrackerData> trackers) {
        this.trackers = trackers;
    }

    /** @return the document folders of all projects */
    public List<DocumentFolderDO> getDocumentFolders() {
        return documentFolders;
    }

    /** @param documentFolders the document folders of all projects */
    public void setDocumentFolders(List<DocumentFolderDO> documentFolders) {
        this.documentFolders = documentFolders;
    }

    /** @return the documents of all folders */
    public List<DocumentData> getDocuments() {
        return documents;
    }

    /** @param documents the documents of all folders */
    public void setDocuments(List<DocumentData> documents) {
        this.documents = documents;
    }

    /** @return the integrated applications of the server */
    public List<PluggableComponentRow> getPluggableComponents() {
        return pluggableComponents;
    }

    /** @param pluggableComponents the integrated applications of the server */
    public void setPluggableComponents(List<PluggableComponentRow> pluggableComponents) {
        this.pluggableComponents = pluggableComponents;
    }

    /** @return the links of projects to integrated applications */
    public List<LinkPluggableComponentRow> getPluggableComponentLinks() {
        return pluggableComponentLinks;
    }

    /** @param pluggableComponentLinks the links of projects to integrated applications */
    public void setPluggableComponentLinks(List<LinkPluggableComponentRow> pluggableComponentLinks) {
        this.pluggableComponentLinks = pluggableComponentLinks;
    }

    /** @return the users' permissions on the projects' integrated applications */
    public List<PermissionData> getIntegratedAppPermissions() {
        return integratedAppPermissions;
    }

    /** @param integratedAppPermissions the users' permissions on the projects' integrated applications */
    public void setIntegratedAppPermissions(List<PermissionData> integratedAppPermissions) {
        this.integratedAppPermissions = integratedAppPermissions;
    }
}
