/*
 * Tree node for one FieldMapping under a repository mapping direction. It supplies the node's
 * icon, label, font and sort position in the site view. The icon follows the mapping kind and is
 * passed through the plugin's CCF decorator. The label and font follow the mapping scope, so
 * mappings from a wider scope get a prefix and italics. Double-click opens the editor only when
 * the user has the mapping rules permission, and sorting puts the direction's active mapping
 * first.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.ui.actions.DeleteFieldMappingAction;
import com.galroto.ccf.ui.actions.EditFieldMappingAction;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;
import com.galroto.ee.ProjectSite;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public class FieldMappingSite extends AbstractCcfSite implements Comparable {
	
	private FieldMapping fieldMapping;
	
	public FieldMappingSite(GalroToSite parent, int sequence, FieldMapping fieldMapping) {
		super(parent, sequence);
		this.fieldMapping = fieldMapping;
	}
	
	public Image getImage() {
		Image baseImage;
		// Any kind other than MAPFORCE and MAPPING_RULES falls through to the XSLT icon.
		if (fieldMapping.getKind().equals(FieldMappingKind.MAPFORCE)) {
			baseImage = Activator.getDefault().getImage("mapforce16.png"); //$NON-NLS-1$
		} else if (fieldMapping.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
			baseImage = Activator.getDefault().getImage("custom_mapping.gif"); //$NON-NLS-1$
		} else {
			baseImage = Activator.getDefault().getImage("xslt16.png"); //$NON-NLS-1$
		}
		// The base icon goes to the CCF decorator together with this site, and the view shows the
		// decorator's result.
		return Activator.getDefault().getCcfDecorator().getImage(baseImage, this);
	}
	
	public String getText() {
		if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
			return fieldMapping.getName();
		} else {
			// A mapping whose scope is not the direction gets a prefix followed by its name.
			// EXTERNAL_APP uses one scope message and every other scope uses the second.
			StringBuffer text = new StringBuffer(Messages.FieldMappingSite_0);
			if (fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP)) {
				text.append(Messages.FieldMappingSite_1);
			} else {
				text.append(Messages.FieldMappingSite_2);
			}
			text.append(fieldMapping.getName());
			return text.toString();
		}
	}

	public Font getFont() {
		if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
			return super.getFont();
		}
		return Activator.getDefault().getItalicFont();
	}

	public boolean isActiveMapping() {
		// The parent must be a RepositoryMappingDirectionSite, or this cast throws
		// ClassCastException.
		RepositoryMappingDirectionSite repositoryMappingDirectionSite = (RepositoryMappingDirectionSite) getParent();
		// A mapping is active when its id matches the direction's active field mapping. If the
		// direction has no active mapping, no child is active.
		if (repositoryMappingDirectionSite.getRepositoryMappingDirection().getActiveFieldMapping() != null 
				&& repositoryMappingDirectionSite.getRepositoryMappingDirection().getActiveFieldMapping().getId() 
						== fieldMapping.getId()) {
			return true;
		}
		return false;
	}
	
	public boolean hasChildren() {
		return false;
	}
		
	public void doubleClick(StructuredViewer viewer) {
		if (hasPermission(ILandscapeSite.PERMISSIONS_MAPPING_RULES)) {
			new EditFieldMappingAction(this).run(null);
		}
	}
	
	public IActionDelegate getDeleteAction() {
		DeleteFieldMappingAction deleteAction = new DeleteFieldMappingAction();
		// The delete action is primed with the view's current selection, so it acts on what is
		// selected in the view.
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}
	
	public CcfMasterClient getCcfMasterClient() {
		if (getParent() instanceof RepositoryMappingDirectionSite) {
			return ((RepositoryMappingDirectionSite) getParent()).getCcfMasterClient();
		}
		return super.getCcfMasterClient();
	}
	
	public FieldMapping getFieldMapping() {
		return fieldMapping;
	}

	public void setFieldMapping(FieldMapping fieldMapping) {
		this.fieldMapping = fieldMapping;
	}
	
	/**
	 * Walks up the ancestors and stops at the first ProjectSite or ExternalAppSite. It returns
	 * null if the walk reaches the root without finding either.
	 */
	public String getProjectName() {
		String projectName = null;
		IGalroToSite parentSite = getParent();
		while (parentSite != null) {
			if (parentSite instanceof ProjectSite) {
				projectName = parentSite.getText();
				return projectName;
			} else if (parentSite instanceof ExternalAppSite) {
				projectName = ((ExternalAppSite) parentSite).getTextWithoutHospitalEntries();
				return projectName;
			}
			parentSite = parentSite.getParent();
		}
		return projectName;
	}
	
	public int compareTo(Object compareToObject) {
		if (compareToObject instanceof FieldMappingSite) {
			// The active mapping sorts first, and the rest go in case-insensitive name order. For
			// example, "alpha" and "Beta" compare as "ALPHA" and "BETA", so alpha comes first.
			if (isActiveMapping()) {
				return -1;
			}
			FieldMappingSite compareTo = (FieldMappingSite) compareToObject; 
			if (compareTo.isActiveMapping()) {
				return 1;
			}
			return fieldMapping.getName().toUpperCase().compareTo(compareTo.getFieldMapping().getName().toUpperCase());
		} 
		return super.compareTo(compareToObject);
	}

}
