/*
 * Decides, for each repository mapping direction, whether it is visible and returns true if so.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.RepositoryMappingDirection;

public interface IRepositoryMappingVisibilityChecker {

	public boolean isRepositoryMappingDirectionVisible(RepositoryMappingDirection directionRow);

	
}
