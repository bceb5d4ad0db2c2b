package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.swt.widgets.Composite;

/**
 * One section of the repository mapping wizard page, covering the source side or the target side.
 */
public interface IMappingSection {

	/**
	 * Passed to initializeComposite to choose which side of the direction the section shows.
	 */
	public static final int TYPE_SOURCE = 0;
	public static final int TYPE_TARGET = 1;

	/**
	 * Creates, populates, and returns the SWT Composite
	 * pertaining to this section of the wizard page. 
	 * API calls may be made to the provided clients if
	 * necessary.
	 * 
	 * @param parent - The SWT parent Composite
	 * @param tfClient - The Forge client to use if necessary
	 * @param ccfClient - The CCF Master client to use if necessary
	 * @param forgeConnectorType - The type of Forge plugin we are trying to set up.
	 * @return Composite - the page this section created
	 */
	public Composite getComposite(Composite parent, TFSoapClient tfClient,
			CcfMasterClient ccfClient, String forgeConnectorType, boolean editable);

	/**
	 * Initializes the values of the SWT elements in a mapping section
	 * from the given direction. These SWT elements constitute the UI
	 * Note that this method does NOT construct the composite, it only
	 * sets the values of existing SWT objects
	 */
	public void initializeComposite(RepositoryMappingDirection selectedDirection, int type, String forgeConnectorType);

	/**
	 * Says whether the section's current input lets the page be completed.
	 */
	public boolean isPageComplete();

	/**
	 * Sets the wizard page so that this section may notify it when finished
	 * @param iPageCompleteListener
	 */
	public void setProjectPage(IPageCompleteListener iPageCompleteListener);
	
	/**
	 * Returns the wizard page this section notifies, null if not set.
	 */
	public IPageCompleteListener getProjectPage();

	/**
	 * Validates the given site and CCF Master client
	 * @param ccfClient
	 * @param site
	 * @return false if there was a validation problem, true otherwise
	 */
	public boolean validate(CcfMasterClient ccfClient, IGalroToSite site);

	/**
	 * Update the source fields within the given direction
	 * with the value of the field within this section.
	 * @param direction
	 */
	public void updateSourceFields(RepositoryMappingDirection direction);

	/**
	 * Update the target fields within the given direction
	 * with the value of the field within this section.
	 * @param direction
	 */
	public void updateTargetFields(RepositoryMappingDirection direction);

	/**
	 * Gives the field mapping for the direction as this section's current input defines it.
	 */
	public FieldMapping getUpdatedFieldMapping(RepositoryMappingDirection direction);
	
}
