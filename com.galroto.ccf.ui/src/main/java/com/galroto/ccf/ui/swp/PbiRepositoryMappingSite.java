package com.galroto.ccf.ui.swp;

import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.desktop.GalroToSite;

/**
 * Tree node of a ScrumWorks repository mapping whose participant repository id contains "-PBI"
 * (product backlog items).
 */
public class PbiRepositoryMappingSite extends SwpRepositoryMappingSite {

    /**
     * Creates the node.
     *
     * @param repositoryMapping
     *            the mapping
     * @param parent
     *            parent node
     * @param sequence
     *            sort position, replaced by the PBI position of the SWP order
     */
    public PbiRepositoryMappingSite(RepositoryMapping repositoryMapping, GalroToSite parent,
            int sequence) {
        super(repositoryMapping, parent, sequence);
    }
}
