/*
 * Marks a repository mapping direction site as having editable field mappings; it keeps every
 * behaviour of the base site and returns itself as the site that interface asks for.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.desktop.GalroToSite;

public class RepositoryMappingDirectionSiteWithEditableFieldMappings extends
		RepositoryMappingDirectionSite implements IRepositoryMappingDirectionWithEditableFieldMappings {
	public RepositoryMappingDirectionSiteWithEditableFieldMappings(
			RepositoryMappingDirection repositoryMappingDirection,
			GalroToSite parent, int sequence) {
		super(repositoryMappingDirection, parent, sequence);
	}
	@Override
	public RepositoryMappingDirectionSite getRepositoryMappingDirectionSite() {
		return this;
	}
}
