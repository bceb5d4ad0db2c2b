/* Stand-in for the host's TeamForge part (not the real product): the interface of integrated-app child site providers. */
package com.galroto.ee;

import com.galroto.desktop.IGalroToSite;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

/**
 * Adds nodes for integrated applications to the TeamForge tree. Registered with the extension
 * point {@code com.galroto.ee.integratedAppChildSiteProviders}; one instance per registration is
 * kept. When a {@link SourceForgeSite} is expanded, each provider first gets
 * {@link #getChildSites(SourceForgeSite, PluggableComponentRow[])}, then
 * {@link #providesChildSitesForProjects(SourceForgeSite)}; when a project of that site is expanded,
 * the providers that answered true get
 * {@link #getChildSites(ProjectSite, LinkPluggableComponentRow[], boolean)}.
 */
public interface IIntegratedAppChildSiteProvider {

    /**
     * @param site the expanded site
     * @param pluggableComponents all integrated applications of the site's server
     * @return nodes to add under the site, or null for none
     */
    IGalroToSite[] getChildSites(SourceForgeSite site, PluggableComponentRow[] pluggableComponents);

    /**
     * @param site a site after {@link #getChildSites(SourceForgeSite, PluggableComponentRow[])}
     * @return whether this provider adds nodes under the site's projects
     */
    boolean providesChildSitesForProjects(SourceForgeSite site);

    /**
     * @param projectSite the expanded project
     * @param linkPluggableComponents the project's links to integrated applications
     * @param hideSourceCode whether source code nodes are hidden (always false here)
     * @return nodes to add under the project, or null for none
     */
    IGalroToSite[] getChildSites(ProjectSite projectSite, LinkPluggableComponentRow[] linkPluggableComponents,
            boolean hideSourceCode);
}
