/*
 * Tree node listing the field mapping templates of one external application. The label is fixed in
 * the constructor from the project title, or the path when there is no title. Children are loaded
 * through the client of the parent FieldMappingTemplatesSite, and getFieldMappingTemplates reads
 * the templates back out of whatever children getChildren returns.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class FieldMappingExternalAppTemplatesSite extends AbstractCcfSite implements
    IFieldMappingTemplateContainer {
  private ExternalApp externalApp;

  public FieldMappingExternalAppTemplatesSite(GalroToSite parent, int sequence,
      ExternalApp externalApp) {
    super(parent, sequence);
    this.externalApp = externalApp;
    // Set once here; setText is not called again in this class.
    if (externalApp.getProjectTitle() == null) {
      setText(externalApp.getProjectPath());
    } else {
      setText(externalApp.getProjectTitle());
    }
  }

  public Image getImage() {
    return com.galroto.ee.Activator.getDefault().getImage("obj16/proj.gif");
  }

  public boolean hasChildren() {
    return true;
  }

  protected IGalroToSite[] getChildSites() {
    int sequence;
    CcfMasterClient ccfMasterClient = getCcfMasterClient();
    List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
    sequence = 0;
    try {
      FieldMappingExternalAppTemplate[] externalAppTemplates = ccfMasterClient
          .getFieldMappingExternalAppTemplates(externalApp, false);
      for (FieldMappingExternalAppTemplate externalAppTemplate : externalAppTemplates) {
        childSites.add(new FieldMappingTemplateSite(this, sequence++, externalAppTemplate));
      }
    } catch (Exception e) {
      // On failure the error is reported and an ExceptionSite is shown as a child.
      com.galroto.desktop.Activator.handleError(e);
      childSites.add(new ExceptionSite(e));
    }
    IGalroToSite[] childSiteArray = new IGalroToSite[childSites.size()];
    childSites.toArray(childSiteArray);
    return childSiteArray;
  }

  public ExternalApp getExternalApp() {
    return externalApp;
  }

  public CcfMasterClient getCcfMasterClient() {
    // The parent must be a FieldMappingTemplatesSite, or the cast throws ClassCastException.
    FieldMappingTemplatesSite fieldMappingTemplatesSite = (FieldMappingTemplatesSite) getParent();
    return fieldMappingTemplatesSite.getCcfMasterClient();
  }

  public IFieldMappingTemplate[] getFieldMappingTemplates() {
    List<IFieldMappingTemplate> templateList = new ArrayList<IFieldMappingTemplate>();
    // The instanceof test skips ExceptionSite children, so a failed load yields an empty array.
    for (IGalroToSite child : getChildren()) {
      if (child instanceof FieldMappingTemplateSite) {
        FieldMappingTemplateSite fieldMappingTemplateSite = (FieldMappingTemplateSite) child;
        templateList.add(fieldMappingTemplateSite.getFieldMappingTemplate());
      }
    }
    IFieldMappingTemplate[] templateArray = new IFieldMappingTemplate[templateList.size()];
    templateList.toArray(templateArray);
    return templateArray;
  }
}
