/*
 * Supplies a site's display text without its hospital entries.
 */
package com.galroto.ccf.ui;

public interface ISiteWithHospitalEntries {

	public String getTextWithoutHospitalEntries();
	
}
