/*
 * Action bar contributor for the multi-page field mapping editor; a page switch adds no actions,
 * since setActivePage does nothing.
 */
package com.galroto.ccf.ui.fieldmapping;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * Toolbar for Field Mapping Editor
 */
public class FieldMappingActionBarContributor extends
		MultiPageEditorActionBarContributor {

	@Override
	public void setActivePage(IEditorPart activeEditor) {
	}
}
