/*
 * Common access to sites that hold field mapping templates: their templates, master client and
 * landscape.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;

public interface IFieldMappingTemplateContainer {
	public IFieldMappingTemplate[] getFieldMappingTemplates();
	public CcfMasterClient getCcfMasterClient();
	public Landscape getLandscape() throws Exception;
}
