/* Stand-in for a ScrumWorks server's database (not the real product): the data of one ScrumWorks
 * URL, kept as a java.beans XMLEncoder file. */
package com.danube.scrumworks.api2.client.stub;

import java.beans.XMLDecoder;
import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.ws.WebServiceException;

/**
 * The data of the ScrumWorks server of one WSDL URL: its users (name to password). Stored as the
 * XMLEncoder form of this class in {@link #fileFor(URL)}; a missing file is a server with no
 * data. Every call reads the file.
 */
public class ScrumWorksStubState {

    private Map<String, String> users = new LinkedHashMap<String, String>();

    /**
     * @return the users, name to password; empty means that any credentials are accepted
     */
    public Map<String, String> getUsers() {
        return users;
    }

    /**
     * @param users the users, name to password
     */
    public void setUsers(Map<String, String> users) {
        this.users = users;
    }

    /**
     * The data file of a WSDL URL: {@code scrumworks-<url>.xml}, every character of the URL
     * other than {@code [A-Za-z0-9.-]} replaced by {@code _}, in the folder of the system property
     * {@code galroto.stubs.dir} (default {@code ~/.galroto-stubs}).
     *
     * @param wsdlDocumentLocation the WSDL URL
     * @return the file, which may not exist
     */
    public static File fileFor(URL wsdlDocumentLocation) {
        File home = new File(System.getProperty("user.home")); //$NON-NLS-1$
        String dir = System.getProperty("galroto.stubs.dir", //$NON-NLS-1$
                new File(home, ".galroto-stubs").getPath()); //$NON-NLS-1$
        String name = wsdlDocumentLocation.toExternalForm()
                .replaceAll("[^A-Za-z0-9.-]", "_"); //$NON-NLS-1$ //$NON-NLS-2$
        return new File(dir, "scrumworks-" + name + ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Reads the data of a WSDL URL.
     *
     * @param wsdlDocumentLocation the WSDL URL
     * @return the stored data, or empty data when there is no file
     * @throws WebServiceException when the file cannot be read
     */
    public static ScrumWorksStubState read(URL wsdlDocumentLocation) {
        File file = fileFor(wsdlDocumentLocation);
        if (!file.isFile()) {
            return new ScrumWorksStubState();
        }
        Exception[] failure = new Exception[1];
        try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                XMLDecoder decoder = new XMLDecoder(in, null, e -> failure[0] = e,
                        ScrumWorksStubState.class.getClassLoader())) {
            Object state = decoder.readObject();
            if (failure[0] == null && state instanceof ScrumWorksStubState) {
                return (ScrumWorksStubState) state;
            }
        } catch (IOException | RuntimeException e) {
            failure[0] = e;
        }
        throw new WebServiceException("Cannot read " + file, failure[0]); //$NON-NLS-1$
    }
}
