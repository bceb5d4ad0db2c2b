/*
 * Supplies CCF connector nodes to the TeamForge tree in two steps. For a given SourceForgeSite,
 * the site-level getChildSites runs first: it looks up the plug id of each enabled component whose
 * base URL contains "CCFMaster" and records the ids per site, plus a row for each id. The
 * project-level getChildSites then turns each project link whose integrated-app id was recorded
 * into a CcfConnectorSite, with URL, permissions and super-user flag set.
 * providesChildSitesForProjects reports whether any id was recorded for a site.
 */
package com.galroto.ccf.ui;

import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.IIntegratedAppChildSiteProvider;
import com.galroto.ee.ProjectSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.ee.webclient.SoapClient;
import com.galroto.teamforge.api.main.UserDO;
import com.galroto.teamforge.api.pluggable.LinkPluggableComponentRow;
import com.galroto.teamforge.api.pluggable.PluggableComponentRow;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A global IIntegratedAppChildSiteProvider that provides site objects for CCF connectors.
 *
 */
public class CcfIntegratedAppChildSiteProvider implements
        IIntegratedAppChildSiteProvider {

    /**
     * Plug ids recorded for each site; each site-level call replaces the site's list.
     */
    private Map<SourceForgeSite, List<String>> pluggableComponentMap;
    /**
     * Plug id to component row, shared by all sites; a later row with the same id replaces the
     * earlier one.
     */
    private Map<String, PluggableComponentRow> plugIdMap;

    public CcfIntegratedAppChildSiteProvider() {
        pluggableComponentMap = new HashMap<SourceForgeSite, List<String>>();
        plugIdMap = new HashMap<String, PluggableComponentRow>();
    }

    public IGalroToSite[] getChildSites(SourceForgeSite sourceForgeSite, PluggableComponentRow[] pluggableComponents) {
        // only records the plug ids of enabled CCF components; child sites are provided per project
        List<String> plugIdList = new ArrayList<String>();
        // Example: of three rows, one disabled, one enabled with another base URL and one enabled
        // with a "CCFMaster" URL, only the third is looked up; if its lookup throws, the error is
        // reported and that row is skipped.
        for (PluggableComponentRow pluggableComponent : pluggableComponents) {
           // Check for enabled landscapes
             if (pluggableComponent.getEnabled()) {
            if (pluggableComponent.getBaseurl() != null && pluggableComponent.getBaseurl().contains("CCFMaster")) {
                SoapClient soapClient = SoapClient.getSoapClient(sourceForgeSite);
                try {
                    String plugId = soapClient.getConnection().getIntegratedAppClient(false).getPlugIdByBaseUrl(pluggableComponent.getBaseurl());
                    if (plugId != null) {
                        plugIdList.add(plugId);
                        plugIdMap.put(plugId, pluggableComponent);
                    }
                } catch (RemoteException e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            }

        }}
        // Stored even when empty, so providesChildSitesForProjects then returns false for this
        // site.
        pluggableComponentMap.put(sourceForgeSite, plugIdList);
        // Returns null; this step only records ids and yields no site-level children.
        return null;
    }

    /**
     * Provide any child site objects for a SourceForge project
     *
     * @param projectSite The GalroToSite for which child nodes should be provided
     * @param linkPluggableComponents An array of LinkPluggableComponentRow objects representing
     * the child nodes for this SourceForge project.
     * @param hideSourceCode not used by this provider
     * @return the CCF connector sites of the project
     */
    public IGalroToSite[] getChildSites(ProjectSite projectSite, LinkPluggableComponentRow[] linkPluggableComponents, boolean hideSourceCode) {
        SoapClient soapClient = SoapClient.getSoapClient(projectSite.getSourceForgeSite());
        List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
        // With no recorded ids, because the site-level call has not run or found nothing, the
        // result is an empty array.
        List<String> plugIdList = pluggableComponentMap.get(projectSite.getSourceForgeSite());
        if (plugIdList != null && plugIdList.size() > 0) {
            for (LinkPluggableComponentRow linkPluggableComponent : linkPluggableComponents) {
                if (plugIdList.contains(linkPluggableComponent.getIntegratedAppId())) {
                    PluggableComponentRow pluggableComponent = plugIdMap.get(linkPluggableComponent.getIntegratedAppId());
                    CcfConnectorSite ccfConnectorSite = new CcfConnectorSite(pluggableComponent, linkPluggableComponent, projectSite);
                    StringBuffer url = new StringBuffer(projectSite.getSourceForgeSite().getSiteUrl());
                    // A slash is added only when the site URL lacks a trailing one, so the path
                    // segment never follows a doubled or missing separator.
                    if (!projectSite.getSourceForgeSite().getSiteUrl().endsWith("/")) {
                        url.append("/");
                    }
                    url.append("sf/pluggable/do/viewPluggableComponent/");
                    url.append(projectSite.getProject().getPath());
                    url.append("/");
                    url.append(linkPluggableComponent.getProjIntegratedAppId() );
                    ccfConnectorSite.setSiteUrl(url.toString());
                    try {
                        // If a remote call here fails, the site is still added with whatever was
                        // already set; the super-user flag then keeps its default false, and
                        // permissions stay null if the first call failed.
                        List<String> permissions = soapClient.getConnection().getRbacClient().getIntegratedAppPermissionsForProject(projectSite.getProjectId(), linkPluggableComponent.getProjIntegratedAppId());
                    ccfConnectorSite.setPermissions(permissions);
                    UserDO user = soapClient.getUser(projectSite.getUserId());
                    if (user != null) {
                        ccfConnectorSite.setSuperUser(user.getSuperUser());
                    }
                    } catch (RemoteException e) {
                        com.galroto.desktop.Activator.handleError(e);
                    }
                    childSiteList.add(ccfConnectorSite);
                }
            }
        }
        IGalroToSite [] childSiteArray = new IGalroToSite [childSiteList.size()];
        childSiteList.toArray(childSiteArray);
        return childSiteArray;
    }

    public boolean providesChildSitesForProjects(SourceForgeSite sourceForgeSite) {
      List<String> plugIdList = pluggableComponentMap.get(sourceForgeSite);
      // True only when the site-level call recorded at least one plug id for this site.
      if (plugIdList != null && plugIdList.size() > 0) {
          return true;
      } else {
          return false;
      }
    }
}
