/*
 * Builds the repository-mappings node of the site tree and its children. getChildSites picks one
 * of two builders by the kind of landscape site: connector sites get repository mapping sites, and
 * other sites get external app sites. Both builders read the hospital-count preference and ask the
 * server for a count per child when it is on. Any failure is reported and appended as an
 * ExceptionSite, so the node still expands. The hospitalEntries field is filled through
 * setHospitalEntries by the landscape site and controls the label and font. equals and hashCode
 * both key on the landscape site's text.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.ui.swp.PbiRepositoryMappingSite;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;

/**
 * Tree node that lists external apps, or repository mappings directly when its landscape site is a
 * CcfConnectorSite.
 */
public class CcfRepositoryMappingsSite extends AbstractCcfSite {

    /**
     * Starts at zero, so the label and font stay plain until a positive count is set.
     */
    private int hospitalEntries;

    public CcfRepositoryMappingsSite(GalroToSite parent, int sequence) {
        super(parent, sequence);
    }

    public String getText() {
        // The count is shown only when positive. For example, 3 entries shows "<label> (3)".
        if (hospitalEntries > 0) {
            return Messages.RepositoryMappingsSite_0 + " (" + hospitalEntries + ")";
        } else {
            return Messages.RepositoryMappingsSite_0;
        }
    }

    public Font getFont() {
        if (hospitalEntries > 0) {
            // The bold italic font marks a node with entries, matching the count that getText
            // appends.
            return Activator.getDefault().getBoldItalicFont();
        } else {
            return super.getFont();
        }
    }

    public Image getImage() {
        return Activator.getDefault().getImageRegistry().get("repositoryMappings.gif");
    }
    
    public boolean hasChildren() {
        // Always true, so the tree shows an expand arrow without calling the server first.
        return true;
    }
    
    protected IGalroToSite[] getChildSites() {
        List<IGalroToSite> childSiteList;
        // A connector site lists only the mappings for its own link.
        if (getLandscapeSite() instanceof CcfConnectorSite) {
            childSiteList = getRepositoryMappingSites();
        }
        else {
            childSiteList = getExternalAppSites();
        }
        // The builders return lists, but the tree contract needs an array of the same size and
        // order.
        IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
        childSiteList.toArray(childSiteArray);
        return childSiteArray;
    }

    private List<IGalroToSite> getExternalAppSites() {
        // Child sequences start at zero for each build, so the order follows the server's result
        // order.
        int sequence = 0;
        List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();        
        boolean showHospitalCounts = Activator.getDefault().getPreferenceStore().getBoolean("pref_show_hospital_count");
        // One client instance serves the app list and every count call made in this pass.
        CcfMasterClient ccfMasterClient = getCcfMasterClient();
        try {
            // If a call fails partway, the sites added so far stay and an ExceptionSite is
            // appended after them.
            ExternalApp[] externalApps = ccfMasterClient.getExternalApps();
            for (ExternalApp externalApp : externalApps) {
                ExternalAppSite externalAppSite = new ExternalAppSite(this, sequence++, externalApp);
                if (showHospitalCounts) {
                    // This makes one extra server call per external app while counts are enabled.
                    externalAppSite.setHospitalEntries(ccfMasterClient.getHospitalEntryCount(externalApp));
                }
                childSiteList.add(externalAppSite);
            }
        } catch (Exception e1) {
            com.galroto.desktop.Activator.handleError(e1);
            // The error site is placed after any app sites already added before the failure.
            childSiteList.add(new ExceptionSite(e1));
        }
        return childSiteList;
    }

    private List<IGalroToSite> getRepositoryMappingSites() {
        int sequence = 0;
        List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();        
        boolean showHospitalCounts = Activator.getDefault().getPreferenceStore().getBoolean("pref_show_hospital_count");
        CcfMasterClient ccfMasterClient = getCcfMasterClient();
        ILandscapeSite landscapeSite = getLandscapeSite();
        // This stays null unless the landscape site is a connector, and a null value selects the
        // unfiltered call below.
        ExternalApp externalApp = null;
        if (landscapeSite instanceof CcfConnectorSite) {
            externalApp = new ExternalApp();
            // The link id from the connector's component row restricts the mappings fetched.
            externalApp.setLinkId(((CcfConnectorSite)landscapeSite).getLinkPluggableComponentRow().getProjIntegratedAppId());
        }
        try {
            RepositoryMapping[] repositoryMappings = null;
            // With no filter app, every mapping the client returns is listed.
            if (externalApp == null) {
                repositoryMappings = ccfMasterClient.getRepositoryMappings();
            }
            else {
                repositoryMappings = ccfMasterClient.getRepositoryMappings(externalApp);
            }
            RepositoryMappingSite repositoryMappingSite;
            // The site type is chosen per mapping. For example, in an SWP landscape the id "X-PBI"
            // gives a PBI site, while "X" gives an SWP site.
            for (RepositoryMapping repositoryMapping : repositoryMappings) {
                // In SWP landscapes, a participant repository id containing "-PBI" selects the PBI
                // site type.
                if (getLandscapeSite().getLandscape().getParticipant().getSystemKind()
                        .equals("SWP")) {
                    if (repositoryMapping.getParticipantRepositoryId().contains("-PBI")) {
                        repositoryMappingSite = new PbiRepositoryMappingSite(repositoryMapping, this, sequence++);
                    }
                    else {
                        repositoryMappingSite = new SwpRepositoryMappingSite(repositoryMapping, this, sequence++);
                    }
                }
                else {
                    repositoryMappingSite = new RepositoryMappingSiteWithEditableFieldMappings(repositoryMapping, this, sequence++);
                }
                // Unlike external app counts, counts here also require hasPermission("Hospital")
                // to return true.
                if (showHospitalCounts && hasPermission("Hospital")) {
                    // One server call per mapping when counts are shown.
                    repositoryMappingSite.setHospitalEntries(ccfMasterClient.getHospitalEntryCount(repositoryMapping));
                }
                childSiteList.add(repositoryMappingSite);
            }
        } catch (Exception e1) {
            com.galroto.desktop.Activator.handleError(e1);
            childSiteList.add(new ExceptionSite(e1));
        }
        return childSiteList;
    }

    public int getHospitalEntries() {
        return hospitalEntries;
    }

    public void setHospitalEntries(int hospitalEntries) {
        this.hospitalEntries = hospitalEntries;
    }
    
    /**
     * Equal when both have the same parent and their landscape sites have the same text.
     */
    public boolean equals(Object obj) {
        if (obj instanceof CcfRepositoryMappingsSite) {
            CcfRepositoryMappingsSite compareTo = (CcfRepositoryMappingsSite) obj;
            // A different parent returns false before any text is compared.
            if (!compareTo.getParent().equals(getParent())) {
                return false;
            }
            // The casts assume both landscape sites are GalroToSite instances, because the text is
            // read through that type.
            return ((GalroToSite) compareTo.getLandscapeSite()).getText().equals(((GalroToSite) getLandscapeSite()).getText());
        } else {
            // Objects of any other type fall back to the inherited equality.
            return super.equals(obj);
        }
    }
    
    public int hashCode() {
        // Built from the same landscape text that equals compares, so equal objects hash alike.
        return (((GalroToSite) getLandscapeSite()).getText() + "_RepositoryMappings").hashCode();
    }
}
