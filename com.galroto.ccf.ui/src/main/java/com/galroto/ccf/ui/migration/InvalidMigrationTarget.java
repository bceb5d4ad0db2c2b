/*
 * Pairs a landscape site that cannot serve as a migration target with the message describing the
 * mismatch; both values are set at construction and only read afterwards.
 */
package com.galroto.ccf.ui.migration;

import com.galroto.ccf.ui.CcfLandscapeSite;

public class InvalidMigrationTarget {

	private CcfLandscapeSite landscapeSite;
	private String mismatchMessage;
	
	public InvalidMigrationTarget(CcfLandscapeSite landscapeSite, String mismatchMessage) {
		this.landscapeSite = landscapeSite;
		this.mismatchMessage = mismatchMessage;
	}
	
	public CcfLandscapeSite getLandscapeSite() {
		return landscapeSite;
	}

	public String getMismatchMessage() {
		return mismatchMessage;
	}
}
