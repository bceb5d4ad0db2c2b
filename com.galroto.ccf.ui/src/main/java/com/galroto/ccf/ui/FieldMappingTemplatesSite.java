/*
 * Group node for template sites: a landscape templates child first, then one child per external
 * app. Under a CcfConnectorSite it looks up the single external app for that connector's project
 * path. Under a CcfLandscapeSite it asks the master client for every external app. A failure while
 * building children is reported, shown as an ExceptionSite child, and the children already added
 * are kept.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Image;

public class FieldMappingTemplatesSite extends AbstractCcfSite implements
		IFieldMappingTemplateContainer {

	public FieldMappingTemplatesSite(GalroToSite parent, int sequence) {
		super(parent, sequence);
		setText(Messages.FieldMappingTemplatesSite_0);
	}
	
	public Image getImage() {
		return Activator.getDefault().getImage("templates.gif"); //$NON-NLS-1$
	}
	
	public boolean hasChildren() {
		return true;
	}
	
	protected IGalroToSite[] getChildSites() {
		List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
		// Sequence numbers follow insertion order: 0 for the landscape templates child, then 1, 2
		// and so on for external apps.
		int sequence = 0;
		try {
			childSites.add(new FieldMappingLandscapeTemplatesSite(this, sequence++));
			ExternalApp[] externalApps = null;
			if (getParent() instanceof CcfConnectorSite) {
				ExternalApp externalApp = Activator.getExternalApp(getCcfMasterClient(), 
						((CcfConnectorSite) getParent()).getLandscape(), 
						((CcfConnectorSite) getParent()).getLinkPluggableComponentRow().getProjectPathString());
				externalApps = new ExternalApp[1];
				externalApps[0] = externalApp;
			} else if (getParent() instanceof CcfLandscapeSite) {
				externalApps = getCcfMasterClient().getExternalApps(false);
			}
			for (ExternalApp externalApp : externalApps) {
				childSites.add(new FieldMappingExternalAppTemplatesSite(this, sequence++, externalApp));
			}
		} catch (Exception e) {
			// show the error as a child site at this level
			com.galroto.desktop.Activator.handleError(e);
			childSites.add(new ExceptionSite(e));
		}
		IGalroToSite[] childSiteArray = new IGalroToSite[childSites.size()];
		childSites.toArray(childSiteArray);
		return childSiteArray;
	}
	
	public IFieldMappingTemplate[] getFieldMappingTemplates() {
		List<IFieldMappingTemplate> templateList = new ArrayList<IFieldMappingTemplate>();
		// Collects templates, in child order, from each child that implements the container
		// interface. Other children add nothing.
		for (IGalroToSite child : getChildren()) {
			if (child instanceof IFieldMappingTemplateContainer) {
				for (IFieldMappingTemplate template : ((IFieldMappingTemplateContainer) child).getFieldMappingTemplates()) {
					templateList.add(template);
				}
			}
		}
		IFieldMappingTemplate[] templateArray = new IFieldMappingTemplate[templateList.size()];
		templateList.toArray(templateArray);
		return templateArray;
	}

}
