/* Stand-in for TeamForge's SOAP client library (not the real product): the connection and its clients, answered in-process from the server's data file. */
package com.galroto.teamforge.api;

import com.galroto.teamforge.api.docman.DocumentDO;
import com.galroto.teamforge.api.docman.DocumentFolderDO;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;
import com.galroto.teamforge.api.server.DocumentData;
import com.galroto.teamforge.api.server.PermissionData;
import com.galroto.teamforge.api.server.ProjectData;
import com.galroto.teamforge.api.server.TeamForgeData;
import com.galroto.teamforge.api.server.TeamForgeServer;
import com.galroto.teamforge.api.server.TrackerData;
import com.galroto.teamforge.api.server.UserData;
import com.galroto.teamforge.api.tracker.TrackerDO;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Objects;

/**
 * A user's connection to a TeamForge server. Every call reads the server's data file
 * ({@link TeamForgeServer}) and first checks the user name and password; a wrong password, an
 * unknown user or a missing server gives a {@link RemoteException}.
 */
public class Connection {
    private final String serverUrl;
    private final String userName;
    private final String password;

    private Connection(String serverUrl, String userName, String password) {
        this.serverUrl = serverUrl;
        this.userName = userName;
        this.password = password;
    }

    /**
     * Creates a connection. Nothing is checked until the first call.
     *
     * @param serverUrl the server URL (may be null; calls then fail)
     * @param userName the user name
     * @param password the password
     * @return the connection
     */
    public static Connection getConnection(String serverUrl, String userName, String password) {
        return new Connection(serverUrl, userName, password);
    }

    /** @return the server URL */
    public String getServerUrl() {
        return serverUrl;
    }

    /**
     * Checks the credentials.
     *
     * @throws RemoteException when the server is missing or the credentials are wrong
     */
    public void login() throws RemoteException {
        read();
    }

    /** @return the client for users and projects */
    public TeamForgeClient getTeamForgeClient() {
        return new TeamForgeClient();
    }

    /** @return the client for trackers */
    public TrackerClient getTrackerClient() {
        return new TrackerClient();
    }

    /** @return the client for document folders and documents */
    public DocumentClient getDocumentClient() {
        return new DocumentClient();
    }

    /** @return the client for permissions */
    public RbacClient getRbacClient() {
        return new RbacClient();
    }

    /**
     * @param b accepted as callers pass it; it changes nothing here
     * @return the client for integrated applications
     */
    public IntegratedAppClient getIntegratedAppClient(boolean b) {
        return new IntegratedAppClient();
    }

    private TeamForgeData read() throws RemoteException {
        TeamForgeData data = TeamForgeServer.read(serverUrl);
        checkLogin(data);
        return data;
    }

    private void checkLogin(TeamForgeData data) throws RemoteException {
        for (UserData user : data.getUsers()) {
            if (Objects.equals(user.getUsername(), userName)) {
                if (Objects.equals(user.getPassword(), password)) {
                    return;
                }
                break;
            }
        }
        throw new RemoteException("Login failed for user " + userName + " at " + serverUrl);
    }

    private static ProjectData project(TeamForgeData data, String projectId) throws RemoteException {
        for (ProjectData p : data.getProjects()) {
            if (Objects.equals(p.getId(), projectId)) {
                return p;
            }
        }
        throw new RemoteException("No such project: " + projectId);
    }

    private static ProjectDO toDO(ProjectData p) {
        ProjectDO result = new ProjectDO();
        result.setId(p.getId());
        result.setPath(p.getPath());
        result.setTitle(p.getTitle());
        return result;
    }

    private static DocumentDO toDO(DocumentData d) {
        DocumentDO result = new DocumentDO();
        result.setId(d.getId());
        result.setFolderId(d.getFolderId());
        result.setTitle(d.getTitle());
        result.setDescription(d.getDescription());
        result.setVersionComment(d.getVersionComment());
        result.setStatus(d.getStatus());
        result.setLocked(d.isLocked());
        result.setVersion(d.getVersion());
        result.setCreatedBy(d.getCreatedBy());
        return result;
    }

    /**
     * Users and projects.
     */
    public class TeamForgeClient {
        /**
         * @param username the user name
         * @return the user
         * @throws RemoteException when there is no such user
         */
        public UserDO getUserData(String username) throws RemoteException {
            for (UserData u : read().getUsers()) {
                if (Objects.equals(u.getUsername(), username)) {
                    return userDO(u);
                }
            }
            throw new RemoteException("No such user: " + username);
        }

        /**
         * @return all users of the server
         * @throws RemoteException when the call fails
         */
        public UserDO[] getUserList() throws RemoteException {
            List<UserDO> result = new ArrayList<>();
            for (UserData u : read().getUsers()) {
                result.add(userDO(u));
            }
            return result.toArray(new UserDO[0]);
        }

        /**
         * Creates a user who is no site administrator.
         *
         * @param username the user name
         * @param email the e-mail address
         * @param fullName the full name
         * @param password the password
         * @return the new user
         * @throws RemoteException when the user name is empty or taken
         */
        public UserDO createUser(String username, String email, String fullName, String password)
                throws RemoteException {
            return TeamForgeServer.change(serverUrl, data -> {
                checkLogin(data);
                if (username == null || username.trim().isEmpty()) {
                    throw new RemoteException("No user name given");
                }
                for (UserData u : data.getUsers()) {
                    if (username.equals(u.getUsername())) {
                        throw new RemoteException("User already exists: " + username);
                    }
                }
                UserData u = new UserData();
                u.setUsername(username);
                u.setEmail(email);
                u.setFullName(fullName);
                u.setPassword(password);
                data.getUsers().add(u);
                return userDO(u);
            });
        }

        /**
         * Makes a user a member of a project; nothing changes when the user already is one.
         *
         * @param projectId the project id
         * @param username the user name
         * @throws RemoteException when there is no such project or user
         */
        public void addProjectMember(String projectId, String username) throws RemoteException {
            TeamForgeServer.change(serverUrl, data -> {
                checkLogin(data);
                ProjectData project = project(data, projectId);
                if (data.getUsers().stream().noneMatch(u -> Objects.equals(u.getUsername(), username))) {
                    throw new RemoteException("No such user: " + username);
                }
                if (!project.getMembers().contains(username)) {
                    project.getMembers().add(username);
                }
                return null;
            });
        }

        private UserDO userDO(UserData u) {
            UserDO result = new UserDO();
            result.setUsername(u.getUsername());
            result.setFullName(u.getFullName());
            result.setEmail(u.getEmail());
            result.setSuperUser(u.getSuperUser());
            return result;
        }

        /**
         * @param projectId the project id
         * @return the project
         * @throws RemoteException when there is no such project
         */
        public ProjectDO getProjectData(String projectId) throws RemoteException {
            return toDO(project(read(), projectId));
        }

        /**
         * @param path the project path, e.g. {@code projects.foo}
         * @return the project
         * @throws RemoteException when there is no such project
         */
        public ProjectDO getProjectByPath(String path) throws RemoteException {
            for (ProjectData p : read().getProjects()) {
                if (Objects.equals(p.getPath(), path)) {
                    return toDO(p);
                }
            }
            throw new RemoteException("No such project: " + path);
        }

        /**
         * @return all projects of the server
         * @throws RemoteException when the call fails
         */
        public ProjectDO[] getProjectList() throws RemoteException {
            List<ProjectDO> result = new ArrayList<>();
            for (ProjectData p : read().getProjects()) {
                result.add(toDO(p));
            }
            return result.toArray(new ProjectDO[0]);
        }

        /**
         * @return the projects that the connection's user is a member of
         * @throws RemoteException when the call fails
         */
        public ProjectDO[] getUserProjectList() throws RemoteException {
            List<ProjectDO> result = new ArrayList<>();
            for (ProjectData p : read().getProjects()) {
                if (p.getMembers().contains(userName)) {
                    result.add(toDO(p));
                }
            }
            return result.toArray(new ProjectDO[0]);
        }
    }

    /**
     * Trackers.
     */
    public class TrackerClient {
        /**
         * @param trackerId the tracker id
         * @return the tracker
         * @throws RemoteException when there is no such tracker
         */
        public TrackerDO getTrackerData(String trackerId) throws RemoteException {
            return toDO(tracker(read(), trackerId));
        }

        /**
         * @param trackerId the tracker id
         * @return the tracker's fields with their values
         * @throws RemoteException when there is no such tracker
         */
        public FieldDO[] getFields(String trackerId) throws RemoteException {
            return tracker(read(), trackerId).getFields().toArray(new FieldDO[0]);
        }

        /**
         * Adds a field to a tracker.
         *
         * @param trackerId the tracker id
         * @param fieldName the field name
         * @param fieldType the field type, one of the {@code FieldDO.FIELD_TYPE_} constants
         * @param values the allowed values (none for a text field)
         * @throws RemoteException when there is no such tracker or it has a field of that name
         */
        public void createField(String trackerId, String fieldName, String fieldType,
                FieldValueDO[] values) throws RemoteException {
            TeamForgeServer.change(serverUrl, data -> {
                checkLogin(data);
                TrackerData tracker = tracker(data, trackerId);
                if (field(tracker, fieldName) != null) {
                    throw new RemoteException("Tracker " + trackerId + " already has a field " + fieldName);
                }
                FieldDO field = new FieldDO();
                field.setName(fieldName);
                field.setFieldType(fieldType);
                field.setValues(values);
                tracker.getFields().add(field);
                return null;
            });
        }

        /**
         * Replaces the allowed values of a tracker's select field.
         *
         * @param trackerId the tracker id
         * @param fieldName the field name
         * @param values the new allowed values
         * @throws RemoteException when there is no such tracker or field, or it is a text field
         */
        public void setFieldValues(String trackerId, String fieldName, FieldValueDO[] values)
                throws RemoteException {
            TeamForgeServer.change(serverUrl, data -> {
                checkLogin(data);
                FieldDO field = field(tracker(data, trackerId), fieldName);
                if (field == null) {
                    throw new RemoteException("Tracker " + trackerId + " has no field " + fieldName);
                }
                if (FieldDO.FIELD_TYPE_TEXT.equals(field.getFieldType())) {
                    throw new RemoteException("Field " + fieldName + " takes no values");
                }
                field.setValues(values);
                return null;
            });
        }

        private TrackerData tracker(TeamForgeData data, String trackerId) throws RemoteException {
            for (TrackerData t : data.getTrackers()) {
                if (Objects.equals(t.getId(), trackerId)) {
                    return t;
                }
            }
            throw new RemoteException("No such tracker: " + trackerId);
        }

        private FieldDO field(TrackerData tracker, String fieldName) {
            for (FieldDO f : tracker.getFields()) {
                if (Objects.equals(f.getName(), fieldName)) {
                    return f;
                }
            }
            return null;
        }

        private TrackerDO toDO(TrackerData t) {
            TrackerDO result = new TrackerDO();
            result.setId(t.getId());
            result.setProjectId(t.getProjectId());
            result.setTitle(t.getTitle());
            return result;
        }
    }

    /**
     * Document folders and documents.
     */
    public class DocumentClient {
        /**
         * @param projectId the project id
         * @param parentFolderId the parent folder id, or null for the project's top-level folders
         * @return the folders directly in that place
         * @throws RemoteException when there is no such project
         */
        public DocumentFolderDO[] getDocumentFolderList(String projectId, String parentFolderId)
                throws RemoteException {
            TeamForgeData data = read();
            project(data, projectId);
            List<DocumentFolderDO> result = new ArrayList<>();
            for (DocumentFolderDO f : data.getDocumentFolders()) {
                if (Objects.equals(f.getProjectId(), projectId)
                        && Objects.equals(f.getParentFolderId(), parentFolderId)) {
                    result.add(f);
                }
            }
            return result.toArray(new DocumentFolderDO[0]);
        }

        /**
         * @param folderId the folder id
         * @return the documents in the folder
         * @throws RemoteException when the call fails
         */
        public DocumentDO[] getDocumentList(String folderId) throws RemoteException {
            List<DocumentDO> result = new ArrayList<>();
            for (DocumentData d : read().getDocuments()) {
                if (Objects.equals(d.getFolderId(), folderId)) {
                    result.add(toDO(d));
                }
            }
            return result.toArray(new DocumentDO[0]);
        }

        /**
         * @param projectId the project id
         * @return the fields of the project's document folders
         * @throws RemoteException when there is no such project
         */
        public FieldDO[] getDocumentFolderFields(String projectId) throws RemoteException {
            return project(read(), projectId).getDocumentFolderFields().toArray(new FieldDO[0]);
        }

        /**
         * Creates a document (version 1) in a folder.
         *
         * @param folderId the folder id
         * @param title the title (file name)
         * @param description the description
         * @param versionComment the version comment
         * @param status the status value
         * @param locked whether the document is locked
         * @param content the content
         * @return the new document
         * @throws RemoteException when there is no such folder
         */
        public DocumentDO createDocument(String folderId, String title, String description,
                String versionComment, String status, boolean locked, byte[] content)
                throws RemoteException {
            return TeamForgeServer.change(serverUrl, data -> {
                checkLogin(data);
                if (data.getDocumentFolders().stream().noneMatch(f -> Objects.equals(f.getId(), folderId))) {
                    throw new RemoteException("No such document folder: " + folderId);
                }
                int n = data.getDocuments().size() + 1;
                while (exists(data, "doc" + n)) { //$NON-NLS-1$
                    n++;
                }
                DocumentData d = new DocumentData();
                d.setId("doc" + n); //$NON-NLS-1$
                d.setFolderId(folderId);
                d.setTitle(title);
                d.setDescription(description);
                d.setVersionComment(versionComment);
                d.setStatus(status);
                d.setLocked(locked);
                d.setVersion(1);
                d.setCreatedBy(userName);
                d.setContent(Base64.getEncoder().encodeToString(content));
                data.getDocuments().add(d);
                return toDO(d);
            });
        }

        /**
         * @param documentId the document id
         * @param version 0 for the current version, else the version number
         * @return the content of that version
         * @throws RemoteException when there is no such document or version
         */
        public byte[] getDocumentContent(String documentId, int version) throws RemoteException {
            for (DocumentData d : read().getDocuments()) {
                if (Objects.equals(d.getId(), documentId)) {
                    if (version != 0 && version != d.getVersion()) {
                        throw new RemoteException("No version " + version + " of document " + documentId);
                    }
                    return d.getContent() == null ? new byte[0] : Base64.getMimeDecoder().decode(d.getContent());
                }
            }
            throw new RemoteException("No such document: " + documentId);
        }

        private boolean exists(TeamForgeData data, String id) {
            return data.getDocuments().stream().anyMatch(d -> id.equals(d.getId()));
        }
    }

    /**
     * Permissions.
     */
    public class RbacClient {
        /**
         * @param projectId the project id
         * @param projIntegratedAppId the id of the project's link to the application
         * @return the permission names the connection's user holds there (empty if none)
         * @throws RemoteException when the call fails
         */
        public List<String> getIntegratedAppPermissionsForProject(String projectId, String projIntegratedAppId)
                throws RemoteException {
            List<String> result = new ArrayList<>();
            for (PermissionData p : read().getIntegratedAppPermissions()) {
                if (Objects.equals(p.getUsername(), userName) && Objects.equals(p.getProjectId(), projectId)
                        && Objects.equals(p.getProjIntegratedAppId(), projIntegratedAppId)) {
                    result.addAll(p.getPermissions());
                }
            }
            return result;
        }
    }

    /**
     * Integrated applications.
     */
    public class IntegratedAppClient {
        /**
         * @param baseUrl an application's base URL
         * @return the plug id of the application with exactly that base URL, or null
         * @throws RemoteException when the call fails
         */
        public String getPlugIdByBaseUrl(String baseUrl) throws RemoteException {
            for (PluggableComponentRow c : read().getPluggableComponents()) {
                if (Objects.equals(c.getBaseurl(), baseUrl)) {
                    return c.getId();
                }
            }
            return null;
        }

        /**
         * @return all integrated applications of the server
         * @throws RemoteException when the call fails
         */
        public PluggableComponentRow[] getPluggableComponentList() throws RemoteException {
            return read().getPluggableComponents().toArray(new PluggableComponentRow[0]);
        }

        /**
         * @param projectId the project id
         * @return the project's links to integrated applications, with the project path filled in
         * @throws RemoteException when there is no such project
         */
        public LinkPluggableComponentRow[] getLinkedPluggableComponentList(String projectId)
                throws RemoteException {
            TeamForgeData data = read();
            ProjectData project = project(data, projectId);
            List<LinkPluggableComponentRow> result = new ArrayList<>();
            for (LinkPluggableComponentRow link : data.getPluggableComponentLinks()) {
                if (Objects.equals(link.getProjectId(), projectId)) {
                    link.setProjectPathString(project.getPath());
                    result.add(link);
                }
            }
            return result.toArray(new LinkPluggableComponentRow[0]);
        }
    }
}
