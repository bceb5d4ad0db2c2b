package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.desktop.GalroToSite;

/**
 * Tree node of a direction of a ScrumWorks repository mapping whose participant repository id
 * contains "-PBI" (product backlog items). Like the other ScrumWorks directions it is a leaf.
 */
public class PbiRepositoryMappingDirectionSite extends SwpRepositoryMappingDirectionSite {

    /**
     * Creates the node.
     *
     * @param repositoryMappingDirection
     *            the direction
     * @param parent
     *            parent node
     * @param sequence
     *            sort position
     */
    public PbiRepositoryMappingDirectionSite(
            RepositoryMappingDirection repositoryMappingDirection, GalroToSite parent,
            int sequence) {
        super(repositoryMappingDirection, parent, sequence);
    }
}
