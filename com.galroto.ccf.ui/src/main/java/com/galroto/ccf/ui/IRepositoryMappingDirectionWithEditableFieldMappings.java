/*
 * Gives access to a RepositoryMappingDirectionSite from whatever implements it.
 */
package com.galroto.ccf.ui;

public interface IRepositoryMappingDirectionWithEditableFieldMappings {

	public RepositoryMappingDirectionSite getRepositoryMappingDirectionSite();
	
}
