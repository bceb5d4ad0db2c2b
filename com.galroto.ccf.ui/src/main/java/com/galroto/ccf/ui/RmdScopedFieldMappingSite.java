/*
 * Adds nothing to FieldMappingSite; its constructor only forwards parent, sequence and field
 * mapping.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.desktop.GalroToSite;

public class RmdScopedFieldMappingSite extends FieldMappingSite {

	public RmdScopedFieldMappingSite(GalroToSite parent, int sequence, FieldMapping fieldMapping) {
		super(parent, sequence, fieldMapping);
	}

}
