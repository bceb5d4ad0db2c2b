/*
 * Provides a CCF participant for generic systems. Work items are the only entity type, and new and
 * reset mapping versions are both "0". The mapping page shows a reset version but no reset date,
 * and each call to getMappingSection builds a fresh GenericMappingSection around this participant
 * for the mapping UI.
 */
package com.galroto.ccf.ui.generic;

import com.galroto.ccf.ui.CcfParticipant;
import com.galroto.ccf.ui.IMappingSection;

import java.sql.Timestamp;

public class GenericCcfParticipant extends CcfParticipant {

    public static final String SYSTEM_ID_TFS = "TFS";
    public static final String SYSTEM_ID_JIRA = "JIRA";
    public static final String SYSTEM_KIND = "GENERIC";
    public static final String DESCRIPTION_TFS = "Team Foundation Server";
    public static final String TEMPLATE_PARTICIPANT_CONFIG_URL = "ccf.participant.{0}.url";
    public static final String TEMPLATE_LANDSCAPE_CONFIG_USERNAME = "ccf.landscape.{0}.username";
    public static final String TEMPLATE_LANDSCAPE_CONFIG_PASSWORD = "ccf.landscape.{0}.password";
    
	public String getEntityType(String repositoryId) {
		return "WorkItem";
	}

	public String getNewRepositoryMappingVersion() {
		return "0";
	}

	/**
	 * The date is ignored, so a reset always restarts the mapping at version "0".
	 */
	public String getResetRepositoryMappingVersion(Timestamp date) {
		return "0";
	}

	public boolean showResetDate() {
		return false;
	}

	public boolean showResetVersion() {
		return true;
	}

	public IMappingSection getMappingSection() {
		return new GenericMappingSection(this);
	}
	
	/**
	 * Only the TFS id gets a long name; any other id, null included, is returned unchanged as its
	 * own description.
	 */
	public static String getDescription(String systemId) {
    	String description;
    	if (systemId != null && systemId.equals(SYSTEM_ID_TFS)) {
    		description = DESCRIPTION_TFS;
    	}
    	else {
    		description = systemId;
    	}
    	return description;
    }
}
