/*
 * Mapping list node whose external app comes from its parent, which must be a CcfConnectorSite or
 * the cast in getExternalApp fails.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.desktop.GalroToSite;

public class SwpRepositoryMappingsSite extends CcfRepositoryMappingsSite {

	public SwpRepositoryMappingsSite(GalroToSite parent, int sequence) {
		super(parent, sequence);
	}
	
	public ExternalApp getExternalApp() {
		return ((CcfConnectorSite) this.getParent()).getExternalApp();
	}

}
