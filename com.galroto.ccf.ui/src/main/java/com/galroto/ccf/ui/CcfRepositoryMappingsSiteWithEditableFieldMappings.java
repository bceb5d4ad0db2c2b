/*
 * Adds only a constructor; CcfLandscapeSite uses it as the mappings child for non-SWP
 * participants.
 */
package com.galroto.ccf.ui;

import com.galroto.desktop.GalroToSite;

public class CcfRepositoryMappingsSiteWithEditableFieldMappings extends CcfRepositoryMappingsSite {

    public CcfRepositoryMappingsSiteWithEditableFieldMappings(GalroToSite parent, int sequence) {
        super(parent, sequence);
    }
    
}
