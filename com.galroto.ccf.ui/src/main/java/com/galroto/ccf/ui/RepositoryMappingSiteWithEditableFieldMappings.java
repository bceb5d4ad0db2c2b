/*
 * Adds no behavior of its own; it passes every argument to RepositoryMappingSite, giving callers a
 * distinct type to construct or test for.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.desktop.GalroToSite;

public class RepositoryMappingSiteWithEditableFieldMappings extends RepositoryMappingSite {

	public RepositoryMappingSiteWithEditableFieldMappings(RepositoryMapping repositoryMapping,
			GalroToSite parent, int sequence) {
		super(repositoryMapping, parent, sequence);
	}

}
