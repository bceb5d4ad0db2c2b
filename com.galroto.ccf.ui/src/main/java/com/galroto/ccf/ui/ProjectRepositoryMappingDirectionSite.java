/*
 * A repository mapping direction node that can find the project it belongs to by walking up its
 * ancestors.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.ProjectSite;

public class ProjectRepositoryMappingDirectionSite extends
		RepositoryMappingDirectionSite {

	public ProjectRepositoryMappingDirectionSite(RepositoryMappingDirection repositoryMappingDirection, GalroToSite parent, int sequence) {
		super(repositoryMappingDirection, parent, sequence);
	}

	public ProjectSite getProjectSite() {
		IGalroToSite parent = getParent();
		// Returns the nearest ProjectSite ancestor, or null once the chain of parents ends without
		// one.
		while (parent != null) {
			if (parent instanceof ProjectSite)
				return (ProjectSite)parent;
			parent = parent.getParent();
		}
		return null;
	}
	
}
