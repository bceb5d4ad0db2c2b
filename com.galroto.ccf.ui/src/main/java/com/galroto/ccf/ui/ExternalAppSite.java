/*
 * Tree node for one external application. Its children are the application's repository mappings,
 * fetched from the client; the child class depends on the participant system kind and the
 * repository id, and per-mapping hospital counts are loaded when enabled. A hospital count set
 * from outside adds a number to the label and switches to a bold italic font.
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

public class ExternalAppSite extends AbstractCcfSite implements ISiteWithHospitalEntries {
  private ExternalApp externalApp;
  /**
   * Zero means no label suffix and the default font.
   */
  private int hospitalEntries;

  public ExternalAppSite(GalroToSite parent, int sequence, ExternalApp externalApp) {
    super(parent, sequence);
    this.externalApp = externalApp;
  }

  public Image getImage() {
    return com.galroto.ee.Activator.getDefault().getImage("obj16/proj.gif");
  }

  public String getText() {
    String result = getTextWithoutHospitalEntries();
    // For example, title "Alpha" with 3 entries shows "Alpha (3)".
    if (hospitalEntries > 0) {
      result += " (" + hospitalEntries + ")";
    }
    return result;
  }

  public String getTextWithoutHospitalEntries() {
    String result;
    // The project title is preferred; the path is used only when there is no title.
    if (externalApp.getProjectTitle() == null) {
      result = externalApp.getProjectPath();
    } else {
      result = externalApp.getProjectTitle();
    }
    return result;
  }

  @Override
  public Font getFont() {
    if (hospitalEntries > 0) {
      return Activator.getDefault().getBoldItalicFont();
    }
    return super.getFont();
  }

  public boolean hasChildren() {
    return true;
  }

  protected IGalroToSite[] getChildSites() {
    int sequence;
    sequence = 0;
    List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
    boolean showHospitalCounts = Activator.getDefault().getPreferenceStore().getBoolean(
        "pref_show_hospital_count");
    CcfMasterClient ccfMasterClient = getCcfMasterClient();
    try {
      RepositoryMapping[] repositoryMappings = null;
      repositoryMappings = ccfMasterClient.getRepositoryMappings(externalApp);
      for (RepositoryMapping repositoryMapping : repositoryMappings) {
        RepositoryMappingSite repositoryMappingSite;
        // For system kind "SWP", ids containing "-PBI" get the PBI site and all other ids the SWP
        // site; every other kind gets editable field mappings. The sequence follows the order the
        // client returns.
        if (getLandscapeSite().getLandscape().getParticipant().getSystemKind().equals("SWP")) {
          if (repositoryMapping.getParticipantRepositoryId().contains("-PBI")) {
            repositoryMappingSite = new PbiRepositoryMappingSite(repositoryMapping, this, sequence++);
          } else {
            repositoryMappingSite = new SwpRepositoryMappingSite(repositoryMapping, this, sequence++);
          }
        } else {
          repositoryMappingSite = new RepositoryMappingSiteWithEditableFieldMappings(
              repositoryMapping, this, sequence++);
        }
        // One extra client call per mapping, made only when the preference is on and the Hospital
        // permission is held.
        if (showHospitalCounts && hasPermission("Hospital")) {
          repositoryMappingSite.setHospitalEntries(ccfMasterClient
              .getHospitalEntryCount(repositoryMapping));
        }
        childSiteList.add(repositoryMappingSite);
      }
    } catch (Exception e) {
      // On failure an ExceptionSite is appended after the children already built.
      com.galroto.desktop.Activator.handleError(e);
      childSiteList.add(new ExceptionSite(e));
    }
    IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
    childSiteList.toArray(childSiteArray);
    return childSiteArray;
  }

  public ExternalApp getExternalApp() {
    return externalApp;
  }

  public void setExternalApp(ExternalApp externalApp) {
    this.externalApp = externalApp;
  }

  public int getHospitalEntries() {
    return hospitalEntries;
  }

  public void setHospitalEntries(int hospitalEntries) {
    this.hospitalEntries = hospitalEntries;
  }

  /**
   * Compares full labels including the count, so "Alpha (3)" sorts after "Alpha"; other site types
   * fall back to the base ordering.
   */
  public int compareTo(Object compareToObject) {
    if (compareToObject instanceof ExternalAppSite) {
      ExternalAppSite compareToSite = (ExternalAppSite) compareToObject;
      return getText().compareTo(compareToSite.getText());
    }
    return super.compareTo(compareToObject);
  }
}
