/*
 * Shows a ScrumWorks mapping direction as a leaf: all state goes to the project direction site,
 * and hasChildren always reports false, so the tree never expands it.
 */
package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.ProjectRepositoryMappingDirectionSite;
import com.galroto.desktop.GalroToSite;

public class SwpRepositoryMappingDirectionSite extends
		ProjectRepositoryMappingDirectionSite {

	public SwpRepositoryMappingDirectionSite(
			RepositoryMappingDirection repositoryMappingDirection,
			GalroToSite parent, int sequence) {
		super(repositoryMappingDirection, parent, sequence);
	}

	@Override
	public boolean hasChildren() {
		return false;
	}
}
