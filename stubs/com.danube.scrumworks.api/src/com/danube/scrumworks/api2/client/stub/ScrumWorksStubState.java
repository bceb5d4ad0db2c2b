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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.ws.WebServiceException;

import com.danube.scrumworks.api2.client.Product;
import com.danube.scrumworks.api2.client.Sprint;
import com.danube.scrumworks.api2.client.Team;
import com.danube.scrumworks.api2.client.Theme;
import com.danube.scrumworks.api2.client.User;

/**
 * The data of the ScrumWorks server of one WSDL URL: its accounts (name to password), the details
 * of its users, its products with their themes, its teams and their sprints. Stored as the
 * XMLEncoder form of this class in {@link #fileFor(URL)}; a missing file is a server with no
 * data. Every call reads the file.
 */
public class ScrumWorksStubState {

    private Map<String, String> users = new LinkedHashMap<String, String>();
    private List<User> userDetails = new ArrayList<User>();
    private List<Product> products = new ArrayList<Product>();
    private List<Theme> themes = new ArrayList<Theme>();
    private List<Team> teams = new ArrayList<Team>();
    private List<Sprint> sprints = new ArrayList<Sprint>();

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
     * @return the users' names and e-mail addresses; accounts without an entry here are users
     *         known by their login name only
     */
    public List<User> getUserDetails() {
        return userDetails;
    }

    /**
     * @param userDetails the users' names and e-mail addresses
     */
    public void setUserDetails(List<User> userDetails) {
        this.userDetails = userDetails;
    }

    /**
     * @return the products
     */
    public List<Product> getProducts() {
        return products;
    }

    /**
     * @param products the products
     */
    public void setProducts(List<Product> products) {
        this.products = products;
    }

    /**
     * @return the themes of all products
     */
    public List<Theme> getThemes() {
        return themes;
    }

    /**
     * @param themes the themes of all products
     */
    public void setThemes(List<Theme> themes) {
        this.themes = themes;
    }

    /**
     * @return the teams
     */
    public List<Team> getTeams() {
        return teams;
    }

    /**
     * @param teams the teams
     */
    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    /**
     * @return the sprints of all teams and products
     */
    public List<Sprint> getSprints() {
        return sprints;
    }

    /**
     * @param sprints the sprints of all teams and products
     */
    public void setSprints(List<Sprint> sprints) {
        this.sprints = sprints;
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
