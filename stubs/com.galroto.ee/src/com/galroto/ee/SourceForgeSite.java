/* Stand-in for the host's TeamForge part (not the real product): a TeamForge site, a root of the site view. */
package com.galroto.ee;

import com.galroto.desktop.GalroToSiteRoot;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.Connection;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;
import org.osgi.service.prefs.BackingStoreException;
import org.osgi.service.prefs.Preferences;

/**
 * A TeamForge server with user and password. Its children are the nodes of the integrated-app
 * child site providers and one {@link ProjectSite} per project: the user's projects, or all
 * projects after {@code setShowProjects("all")}.
 */
public class SourceForgeSite extends GalroToSiteRoot {

    /** Value of {@link #setShowProjects(String)} that lists every project of the server. */
    public static final String SHOW_ALL = "all"; //$NON-NLS-1$

    /** Value of {@link #setShowProjects(String)} that lists the user's projects (the default). */
    public static final String SHOW_MY = "my"; //$NON-NLS-1$

    private String user;
    private String password;
    private String showProjects = SHOW_MY;
    private Preferences node;
    private volatile List<IIntegratedAppChildSiteProvider> projectChildSiteProviders = new ArrayList<>();

    /**
     * Creates a site; URL, user and password are set afterwards.
     */
    public SourceForgeSite() {
    }

    /** @return the user name */
    public String getUser() {
        return user;
    }

    /** @param user the user name */
    public void setUser(String user) {
        this.user = user;
    }

    /** @return the password */
    public String getPassword() {
        return password;
    }

    /** @param password the password */
    public void setPassword(String password) {
        this.password = password;
    }

    /** @return {@link #SHOW_ALL} or {@link #SHOW_MY} */
    public String getShowProjects() {
        return showProjects;
    }

    /** @param showProjects {@link #SHOW_ALL} for every project, else the user's projects */
    public void setShowProjects(String showProjects) {
        this.showProjects = showProjects;
    }

    /**
     * @param node the preference node that stores the site (set by {@link SourceForgeSiteProvider})
     */
    void setNode(Preferences node) {
        this.node = node;
    }

    @Override
    public boolean hasChildren() {
        return true;
    }

    @Override
    public Image getImage() {
        Activator activator = Activator.getDefault();
        return activator == null ? null : activator.getImage("obj16/proj.gif"); //$NON-NLS-1$
    }

    @Override
    protected IGalroToSite[] getChildSites() {
        try {
            Connection connection = SoapClient.getSoapClient(this).getConnection();
            List<IGalroToSite> children = new ArrayList<>();
            PluggableComponentRow[] components = connection.getIntegratedAppClient(false).getPluggableComponentList();
            List<IIntegratedAppChildSiteProvider> forProjects = new ArrayList<>();
            Activator activator = Activator.getDefault();
            if (activator != null) {
                for (IIntegratedAppChildSiteProvider provider : activator.getIntegratedAppChildSiteProviders()) {
                    IGalroToSite[] sites = provider.getChildSites(this, components);
                    if (sites != null) {
                        children.addAll(Arrays.asList(sites));
                    }
                    if (provider.providesChildSitesForProjects(this)) {
                        forProjects.add(provider);
                    }
                }
            }
            projectChildSiteProviders = forProjects;
            ProjectDO[] projects = SHOW_ALL.equals(showProjects) ? connection.getTeamForgeClient().getProjectList()
                    : connection.getTeamForgeClient().getUserProjectList();
            for (ProjectDO project : projects) {
                children.add(new ProjectSite(this, project));
            }
            return children.toArray(new IGalroToSite[0]);
        } catch (RemoteException e) {
            return AbstractSourceForgeSite.failed(e);
        }
    }

    /**
     * @return the providers that add nodes under this site's projects (known after the children
     *         were fetched)
     */
    List<IIntegratedAppChildSiteProvider> getProjectChildSiteProviders() {
        return projectChildSiteProviders;
    }

    /**
     * Removes the stored site.
     */
    @Override
    public boolean discard() {
        if (node == null) {
            return false;
        }
        try {
            Preferences parent = node.parent();
            node.removeNode();
            parent.flush();
            node = null;
            return true;
        } catch (BackingStoreException e) {
            com.galroto.desktop.Activator.handleError(e);
            return false;
        }
    }
}
