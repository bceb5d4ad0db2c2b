/*
 * Tree node listing the landscape-wide field mapping templates under a fixed label. Children are
 * loaded through the client of the parent FieldMappingTemplatesSite. getFieldMappingTemplates then
 * collects the templates back from whatever children getChildren returns.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class FieldMappingLandscapeTemplatesSite extends AbstractCcfSite implements
    IFieldMappingTemplateContainer {
  public FieldMappingLandscapeTemplatesSite(GalroToSite parent, int sequence) {
    super(parent, sequence);
    setText(Messages.FieldMappingLandscapeTemplatesSite_0);
  }

  public Image getImage() {
    return Activator.getDefault().getImage("landscape.gif");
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
      // Not tied to an external application; each template returned becomes one child, numbered in
      // the order returned.
      FieldMappingLandscapeTemplate[] landscapeTemplates = ccfMasterClient
          .getFieldMappingLandscapeTemplates(false);
      for (FieldMappingLandscapeTemplate landscapeTemplate : landscapeTemplates) {
        childSites.add(new FieldMappingTemplateSite(this, sequence++, landscapeTemplate));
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

  public CcfMasterClient getCcfMasterClient() {
    // The parent must be a FieldMappingTemplatesSite, or the cast throws ClassCastException.
    FieldMappingTemplatesSite fieldMappingTemplatesSite = (FieldMappingTemplatesSite) getParent();
    return fieldMappingTemplatesSite.getCcfMasterClient();
  }

  public IFieldMappingTemplate[] getFieldMappingTemplates() {
    List<IFieldMappingTemplate> templateList = new ArrayList<IFieldMappingTemplate>();
    // Only FieldMappingTemplateSite children contribute, so an ExceptionSite child leaves the
    // array empty.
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
