/*
 * Hides the forward direction of SWP mappings whose TeamForge repository ID ends in
 * "-planningFolders". Every other direction, and every other participant kind, stays visible.
 */
package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.IRepositoryMappingVisibilityChecker;

public class SwpRepositoryMappingVisibilityChecker implements
		IRepositoryMappingVisibilityChecker {

	@Override
	public boolean isRepositoryMappingDirectionVisible(
			RepositoryMappingDirection repositoryMappingDirection) {
		if (repositoryMappingDirection.getDirection().equals(Directions.FORWARD) &&
				repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getParticipant()
				.getSystemKind().equals("SWP")) {
			if (repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId()
					.endsWith("-planningFolders")) {
				return false;
			}
		}
		return true;
	}

}
