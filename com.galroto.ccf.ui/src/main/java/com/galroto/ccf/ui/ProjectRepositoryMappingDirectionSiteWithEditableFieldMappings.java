/*
 * A project-level mapping direction node whose field mappings are marked as editable through the
 * interface it implements.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.desktop.GalroToSite;

public class ProjectRepositoryMappingDirectionSiteWithEditableFieldMappings extends ProjectRepositoryMappingDirectionSite implements
		IRepositoryMappingDirectionWithEditableFieldMappings {
	
	public ProjectRepositoryMappingDirectionSiteWithEditableFieldMappings(RepositoryMappingDirection repositoryMappingDirection, GalroToSite parent,
			int sequence) {
		super(repositoryMappingDirection, parent, sequence);
	}

	/**
	 * The interface asks for the mapping direction site, and this node already is one, so it
	 * returns itself.
	 */
	@Override
	public RepositoryMappingDirectionSite getRepositoryMappingDirectionSite() {
		return this;
	}

}
