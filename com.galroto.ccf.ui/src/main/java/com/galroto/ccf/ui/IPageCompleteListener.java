/*
 * Callback a mapping section uses to notify its wizard page.
 */
package com.galroto.ccf.ui;

public interface IPageCompleteListener {
	
	public void setPageComplete();

}
