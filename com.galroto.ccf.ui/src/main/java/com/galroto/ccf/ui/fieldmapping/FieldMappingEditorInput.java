/*
 * Wraps a field mapping site as a workbench editor input, so it can be opened in an editor and
 * matched against editors already open. Its name comes from the site's field mapping, and the
 * tooltip is empty. It returns false from exists and null from getPersistable, so the workbench
 * cannot save or restore it between sessions. Equality and hash code use only the field mapping
 * id. The optional referenced template is carried along for callers that read it later.
 */
package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.FieldMappingSite;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IPersistableElement;

public class FieldMappingEditorInput implements IEditorInput {

	private FieldMappingSite fieldMappingSite;

	/** Set if loaded from template */
	private IFieldMappingTemplate referencedTemplate;

	public FieldMappingEditorInput(FieldMappingSite fieldMappingSite) {
		super();
		this.fieldMappingSite = fieldMappingSite;
	}

	public Object getAdapter(Class adapter) {
		return null;
	}

	public boolean exists() {
		return false;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	@Override
	public String getName() {
		return fieldMappingSite.getFieldMapping().getName();
	}

	public IPersistableElement getPersistable() {
		return null;
	}

	public String getToolTipText() {
		return "";
	}

	public FieldMappingSite getFieldMappingSite() {
		return fieldMappingSite;
	}

	public IFieldMappingTemplate getReferencedTemplate() {
		return referencedTemplate;
	}

	public void setReferencedTemplate(IFieldMappingTemplate referencedTemplate) {
		this.referencedTemplate = referencedTemplate;
	}
	
	@Override
	public boolean equals(Object obj) {
		if(!(obj instanceof FieldMappingEditorInput)) {
			return false;
		}
		FieldMappingEditorInput compareInput = (FieldMappingEditorInput) obj;
		// Matches by the mapping's id, not by site object, so two inputs built from different site
		// instances for the same mapping count as one editor input.
		if(compareInput.getFieldMappingSite().getFieldMapping().getId() == this.fieldMappingSite.getFieldMapping().getId()) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Follows equals: the field mapping id alone.
		return Long.hashCode(fieldMappingSite.getFieldMapping().getId());
	}
}
