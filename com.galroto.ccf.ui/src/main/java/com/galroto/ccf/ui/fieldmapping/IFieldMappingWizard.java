package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.FieldMappingSite;

/**
 * Implemented by wizards in which field mapping changes are made, giving
 * access to the edited field mapping site and its referenced template.
 */
public interface IFieldMappingWizard {

	public FieldMappingSite getFieldMappingSite();
	
	public IFieldMappingTemplate getReferencedTemplate();
}
