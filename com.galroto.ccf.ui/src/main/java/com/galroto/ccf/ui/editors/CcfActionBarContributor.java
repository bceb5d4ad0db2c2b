package com.galroto.ccf.ui.editors;

import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.part.MultiPageEditorActionBarContributor;

/**
 * Action bar contributor for the multi-page CCF editor.
 */
public class CcfActionBarContributor
	extends MultiPageEditorActionBarContributor 
{
	/**
	 * Creates a multi-page contributor.
	 */
	public CcfActionBarContributor() {
		// Pages add no actions of their own, because setActivePage below ignores every page
		// switch.
		super();
	}
	
	/* (non-JavaDoc)
	 * Method declared in MultiPageEditorActionBarContributor.
	 */	
	public void setActivePage(IEditorPart part) {
	}	
}
