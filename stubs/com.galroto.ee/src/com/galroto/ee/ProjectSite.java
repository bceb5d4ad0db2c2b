/* Stand-in for the host's TeamForge part (not the real product): a project node of a TeamForge site. */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.tracker.core.common.model.Project;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.main.ProjectDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.graphics.Image;

/**
 * A project. Its children are a {@link DocumentsSite} and the nodes of the integrated-app child
 * site providers that serve the site's projects.
 */
public class ProjectSite extends AbstractSourceForgeSite {
    private final Project project;

    /**
     * @param site the parent site
     * @param projectDO the project
     */
    public ProjectSite(SourceForgeSite site, ProjectDO projectDO) {
        setParent(site);
        project = new Project(projectDO.getId(), projectDO.getPath());
        setText(projectDO.getTitle());
    }

    /** @return the project model */
    public Project getProject() {
        return project;
    }

    @Override
    public String getProjectId() {
        return project.getId();
    }

    /** @return the name of the logged-in user */
    public String getUserId() {
        SourceForgeSite site = getSourceForgeSite();
        return site == null ? null : site.getUser();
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
        List<IGalroToSite> children = new ArrayList<>();
        DocumentsSite documents = new DocumentsSite();
        documents.setParent(this);
        children.add(documents);
        SourceForgeSite site = getSourceForgeSite();
        List<IIntegratedAppChildSiteProvider> providers = site.getProjectChildSiteProviders();
        if (!providers.isEmpty()) {
            try {
                LinkPluggableComponentRow[] links = SoapClient.getSoapClient(site).getConnection()
                        .getIntegratedAppClient(false).getLinkedPluggableComponentList(getProjectId());
                for (IIntegratedAppChildSiteProvider provider : providers) {
                    IGalroToSite[] sites = provider.getChildSites(this, links, false);
                    if (sites != null) {
                        children.addAll(Arrays.asList(sites));
                    }
                }
            } catch (RemoteException e) {
                children.addAll(Arrays.asList(failed(e)));
            }
        }
        return children.toArray(new IGalroToSite[0]);
    }
}
