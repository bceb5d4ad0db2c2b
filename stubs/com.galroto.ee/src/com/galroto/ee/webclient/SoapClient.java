/* Stand-in for the host's TeamForge part (not the real product): the SOAP client of a TeamForge site, answered in-process by the teamforge.api stand-in. */
package com.galroto.ee.webclient;

import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.tracker.core.common.model.Field;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.docman.DocumentDO;
import com.galroto.teamforge.api.docman.DocumentFolderDO;
import com.galroto.teamforge.api.main.FieldDO;
import com.galroto.teamforge.api.main.FieldValueDO;
import com.galroto.teamforge.api.main.UserDO;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.rmi.RemoteException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * The client of one site's URL and credentials.
 */
public class SoapClient {
    private final Connection connection;

    private SoapClient(String url, String user, String password) {
        connection = Connection.getConnection(url, user, password);
    }

    /**
     * @param site a site (it need not be in the site tree)
     * @return a client for the site's URL, user and password
     */
    public static SoapClient getSoapClient(SourceForgeSite site) {
        return new SoapClient(site.getSiteUrl(), site.getUser(), site.getPassword());
    }

    /** @return the connection to the server */
    public Connection getConnection() {
        return connection;
    }

    /**
     * Checks the credentials.
     *
     * @throws RemoteException when the server is missing or the credentials are wrong
     */
    public void login() throws RemoteException {
        connection.login();
    }

    /**
     * @param userId the user name
     * @return the user
     * @throws RemoteException when there is no such user
     */
    public UserDO getUser(String userId) throws RemoteException {
        return connection.getTeamForgeClient().getUserData(userId);
    }

    /**
     * Writes a document's content to a file.
     *
     * @param documentId the document id
     * @param target the file to write
     * @param version 0 for the current version
     * @param monitor progress, may be null
     * @throws RemoteException when there is no such document or version
     * @throws IOException when the file cannot be written
     */
    public void downloadDocument(String documentId, File target, int version, IProgressMonitor monitor)
            throws RemoteException, IOException {
        SubMonitor progress = SubMonitor.convert(monitor, 1);
        Files.write(target.toPath(), connection.getDocumentClient().getDocumentContent(documentId, version));
        progress.done();
    }

    /**
     * Creates a document from a file.
     *
     * @param folderId the document folder id
     * @param name the document title
     * @param description the description
     * @param comment the version comment
     * @param status the status value
     * @param locked whether the document is locked
     * @param file the content
     * @param monitor progress, may be null
     * @return the new document
     * @throws RemoteException when there is no such folder
     * @throws IOException when the file cannot be read
     */
    public DocumentDO createDocument(String folderId, String name, String description, String comment,
            String status, boolean locked, File file, IProgressMonitor monitor) throws RemoteException, IOException {
        SubMonitor progress = SubMonitor.convert(monitor, 1);
        DocumentDO document = connection.getDocumentClient().createDocument(folderId, name, description, comment,
                status, locked, Files.readAllBytes(file.toPath()));
        progress.done();
        return document;
    }

    /**
     * @param projectId the project id
     * @return the id of the project's first top-level document folder
     * @throws RemoteException when the project has no document folder
     */
    public String getProjectRootFolderId(String projectId) throws RemoteException {
        DocumentFolderDO[] folders = connection.getDocumentClient().getDocumentFolderList(projectId, null);
        if (folders.length == 0) {
            throw new RemoteException("Project " + projectId + " has no document folder");
        }
        return folders[0].getId();
    }

    /**
     * Loads the document folder fields into a project model.
     *
     * @param project the project
     * @throws RemoteException when there is no such project
     */
    public void updateDocumentFolderFieldData(Project project) throws RemoteException {
        project.setDocumentFolderFields(getDocumentFolderFields(project.getId()));
    }

    /**
     * @param projectId the project id
     * @return the fields of the project's document folders
     * @throws RemoteException when there is no such project
     */
    public Field[] getDocumentFolderFields(String projectId) throws RemoteException {
        FieldDO[] fields = connection.getDocumentClient().getDocumentFolderFields(projectId);
        Field[] result = new Field[fields.length];
        for (int i = 0; i < fields.length; i++) {
            FieldValueDO[] values = fields[i].getValues();
            Field.FieldValue[] fieldValues = new Field.FieldValue[values.length];
            for (int j = 0; j < values.length; j++) {
                fieldValues[j] = new Field.FieldValue(values[j].getValue(), values[j].isDefault());
            }
            result[i] = new Field(fields[i].getName(), fieldValues);
        }
        return result;
    }
}
