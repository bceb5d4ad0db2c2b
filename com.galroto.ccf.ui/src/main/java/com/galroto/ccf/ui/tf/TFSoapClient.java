package com.galroto.ccf.ui.tf;

import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.tracker.TrackerDO;

import java.rmi.RemoteException;

/**
 * The plug-in's TeamForge client for a server URL and a user's credentials. The connection checks
 * the credentials on each call, so creating a client never fails.
 */
public class TFSoapClient {

    private final Connection connection;

    private TFSoapClient(String serverUrl, String user, String password) {
        connection = Connection.getConnection(serverUrl, user, password);
    }

    /**
     * Returns a client for the server and credentials.
     *
     * @param serverUrl
     *            TeamForge URL; may be null, in which case every call fails
     * @param user
     *            user name
     * @param password
     *            plain password
     * @return the client
     */
    public static TFSoapClient getSoapClient(String serverUrl, String user, String password) {
        return new TFSoapClient(serverUrl, user, password);
    }

    /**
     * Returns the connection to the TeamForge server.
     */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Returns a tracker.
     *
     * @param trackerId
     *            tracker id, e.g. "tracker1001"
     * @return the tracker
     * @throws RemoteException
     *             if the call fails or there is no such tracker
     */
    public TrackerDO getTrackerInformation(String trackerId) throws RemoteException {
        return connection.getTrackerClient().getTrackerData(trackerId);
    }

    /**
     * Returns a project by id.
     *
     * @param projectId
     *            project id, e.g. "proj1001"
     * @return the project
     * @throws RemoteException
     *             if the call fails or there is no such project
     */
    public ProjectDO getProject(String projectId) throws RemoteException {
        return connection.getTeamForgeClient().getProjectData(projectId);
    }

    /**
     * Returns a project by path.
     *
     * @param projectPath
     *            project path, e.g. "projects.foo"
     * @return the project
     * @throws RemoteException
     *             if the call fails or there is no such project
     */
    public ProjectDO getProjectByPath(String projectPath) throws RemoteException {
        return connection.getTeamForgeClient().getProjectByPath(projectPath);
    }
}
