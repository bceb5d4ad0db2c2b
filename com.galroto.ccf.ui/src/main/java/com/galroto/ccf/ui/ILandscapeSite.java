package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.CcfCoreStatus;
import com.galroto.ccf.api.model.Landscape;

/**
 * A site bound to one landscape. It gives access to the client, the landscape, its capabilities
 * and core statuses, and the logged-in user's rights.
 */
public interface ILandscapeSite {

	/**
	 * These strings are the values passed to hasPermission. Both tree nodes and actions check
	 * them, so renaming one changes which right is tested.
	 */
	public static final String PERMISSIONS_DEFAULT = "Default";
	public static final String PERMISSIONS_HOSPITAL = "Hospital";
	public static final String PERMISSIONS_IDENTITY_MAPPINGS = "Identity Mappings";
	public static final String PERMISSIONS_REPOSITORY_MAPPINGS = "Repository Mappings";
	public static final String PERMISSIONS_RESET_SYNCHRONIZATION_STATUS = "Reset Synchronization Status";
	public static final String PERMISSIONS_PAUSE_SYNCHRONIZATION = "Pause Synchronization";
	public static final String PERMISSIONS_MAPPING_RULES = "Mapping Rules";
	public static final String PERMISSIONS_MAPPING_RULE_TEMPLATES = "Mapping Rule Templates";
	public static final String PERMISSIONS_CCF_CORE_CONFIGURATION = "CCF Core Configuration";
	
	public String getHost();
	
	public String getTeamForgeUrl();
	
	public CcfMasterClient getCcfMasterClient();
	
	public void setLandscape(Landscape landscape);
	
	public Landscape getLandscape() throws Exception;
	
	public Landscape getLandscape(boolean contactServer) throws Exception;
	
	public void createLandscape();
	
	public Capabilities getCapabilities() throws Exception;
	
	public void setCcfCoreStatuses(CcfCoreStatus[] ccfCoreStatuses);
	
	public CcfCoreStatus[] getCcfCoreStatuses(boolean contactServer) throws Exception;
	
	/**
	 * Returns whether the user who is logged into the landscape is a super user.
	 * 
	 * @return <code>true</code> if the user is a super user, <code>false</code> otherwise
	 */
	public boolean isSuperUser();
	
	/**
	 * Answers whether the user who is logged into the landscape has this permission.
	 * 
	 * @return <code>true</code> if the user has this permission, <code>false</code> otherwise
	 */
	public boolean hasPermission(String permission);

}
