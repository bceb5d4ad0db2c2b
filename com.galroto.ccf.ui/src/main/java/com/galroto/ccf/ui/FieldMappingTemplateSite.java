/*
 * Tree node for one field mapping template, with a kind-based icon and the template name as its
 * label. Double-click edits only CUSTOM_XSLT templates, and only for users with the template
 * permission. A landscape template also needs a super user. As a container it reports just its own
 * template, and it gets its master client from the nearest FieldMappingTemplatesSite ancestor.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.actions.DeleteFieldMappingTemplateAction;
import com.galroto.ccf.ui.actions.EditFieldMappingTemplateAction;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public class FieldMappingTemplateSite extends AbstractCcfSite implements IFieldMappingTemplateContainer {
	
	private IFieldMappingTemplate fieldMappingTemplate;
	
	public FieldMappingTemplateSite(GalroToSite parent, int sequence, IFieldMappingTemplate fieldMappingTemplate) {
		super(parent, sequence);
		this.fieldMappingTemplate = fieldMappingTemplate;
		// The label is set once here, and setFieldMappingTemplate does not update it.
		setText(fieldMappingTemplate.getName());
	}
	
	public Image getImage() {
		if (fieldMappingTemplate.getKind().equals(FieldMappingKind.MAPFORCE)) {
			return Activator.getDefault().getImage("mapforce16.png"); //$NON-NLS-1$
		} else if (fieldMappingTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
			return Activator.getDefault().getImage("custom_mapping.gif"); //$NON-NLS-1$			
		} else {
			return Activator.getDefault().getImage("xslt16.png"); //$NON-NLS-1$
		}
	}

	public boolean hasChildren() {
		return false;
	}
	
	public IActionDelegate getDeleteAction() {
		DeleteFieldMappingTemplateAction deleteAction = new DeleteFieldMappingTemplateAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}
	
	public void doubleClick(StructuredViewer viewer) {
		// A landscape template with a non-super-user matches this empty branch. The else-if check
		// is then skipped and nothing opens.
		if (fieldMappingTemplate instanceof FieldMappingLandscapeTemplate && !isSuperUser()) {
			// Landscape templates can be edited by super-users only
		} else if (fieldMappingTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT) 
				&& hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULE_TEMPLATES)) {
			new EditFieldMappingTemplateAction(this).run(null);
		}
	}
	
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof FieldMappingTemplateSite) {
			FieldMappingTemplateSite compareTo = (FieldMappingTemplateSite) compareToObject; 
			// Names compare case-sensitively, unlike FieldMappingSite. For example, "Zeta" sorts
			// before "alpha" because uppercase characters have lower char values.
			return fieldMappingTemplate.getName().compareTo(compareTo.getFieldMappingTemplate().getName());
		} 
		return super.compareTo(compareToObject);
	}

	public IFieldMappingTemplate getFieldMappingTemplate() {
		return fieldMappingTemplate;
	}

	public void setFieldMappingTemplate(IFieldMappingTemplate fieldMappingTemplate) {
		this.fieldMappingTemplate = fieldMappingTemplate;
	}
	
	/**
	 * Only a FieldMappingLandscapeTemplate can be built-in, and only when its name is in the
	 * plugin's built-in list. Other template types never count, even with a listed name.
	 */
	public boolean isBuiltInTemplate() {
		if (fieldMappingTemplate instanceof FieldMappingLandscapeTemplate 
				&& Activator.BUILT_IN_TEMPLATE_LIST.contains(fieldMappingTemplate.getName())) {
			return true;
		}
		return false;
	}
	
	public CcfMasterClient getCcfMasterClient() {
		IGalroToSite parent = getParent();
		while (parent != null) {
			if (parent instanceof FieldMappingTemplatesSite) {
				return ((FieldMappingTemplatesSite) parent).getCcfMasterClient();
			}
			parent = parent.getParent();
		}
		// Returns null when no FieldMappingTemplatesSite is an ancestor.
		return null;
	}

	public IFieldMappingTemplate[] getFieldMappingTemplates() {
		// A one-element array, so a parent collecting templates gets exactly this site's template.
		return new IFieldMappingTemplate[] { fieldMappingTemplate };
	}

}
