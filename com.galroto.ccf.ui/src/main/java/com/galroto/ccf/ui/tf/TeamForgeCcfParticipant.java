/*
 * Adapts the generic CcfParticipant to a server that exposes tracker and planning-folder
 * repositories, supplying its image, mapping section, version defaults and entity type from the
 * repository id's "tracker" prefix. Friendly names come from a dialog-settings cache that is
 * filled from a TFSoapClient on a miss. Layout retrieval and schema extraction both build a
 * TFLayoutExtractor through getExtractor, which takes credentials from a connector site or from
 * the master client's configs. When URL, user or password is missing, both layout retrieval and
 * extraction do nothing. getTFSoapClient resolves credentials by walking the site hierarchy and
 * falls back to the master client's configs.
 */
package com.galroto.ccf.ui.tf;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.CcfParticipant;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.schemageneration.CCFSchemaAndXSLTFileGenerator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.ee.AbstractSourceForgeSite;
import com.galroto.ee.SourceForgeSite;
import com.galroto.teamforge.api.tracker.TrackerDO;

import java.io.File;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.IDialogSettings;
import org.eclipse.swt.graphics.Image;

public class TeamForgeCcfParticipant extends CcfParticipant {
	/**
	 * Values returned by getEntityType; only these two kinds are distinguished.
	 */
	public final static String ENTITY_TRACKER = "TrackerItem";
	public final static String ENTITY_PLANNING_FOLDER = "PlanningFolder";

	@Override
	public Image getImage() {
		return Activator.getDefault().getImage("logo_tf.png");
	}
	
	@Override
	public String getNewRepositoryMappingVersion() {
		// New mappings start at version "0", the same value the reset below produces.
		return "0";
	}

	@Override
	public boolean showResetDate() {
		// Reset is offered by date only; showResetVersion is false and
		// getResetRepositoryMappingVersion ignores the chosen date and always yields "0".
		return true;
	}
	
	@Override
	public boolean showResetVersion() {
		return false;
	}
	
	@Override
	public String getResetRepositoryMappingVersion(Timestamp resetTargetDate) {
		return "0";
	}
	
	@Override
	public String getEntityType(String repositoryId) {
		// Any id beginning with "tracker" is a tracker item; every other id is treated as a
		// planning folder.
		if (repositoryId.startsWith("tracker")) {
			return ENTITY_TRACKER;
		}
		return ENTITY_PLANNING_FOLDER;
	}
	
	@Override
	public boolean allowAsSourceRepository(String repositoryId) {
		// Ids ending in "-MetaData" are never offered as a source; all others defer to the
		// superclass rule.
		if (repositoryId.endsWith("-MetaData")) return false;
		return super.allowAsSourceRepository(repositoryId);
	}
	
	@Override
	public IMappingSection getMappingSection() {
		return new TeamForgeMappingSection();
	}

	@Override
	public String getFriendlyName(String siteUrl, String repositoryId,
			Object helperObject) {
		if (repositoryId.startsWith("tracker")) {
			IDialogSettings settings = Activator.getDefault()
					.getDialogSettings();
			String trackerId = Activator.getProjectOrTrackerId(repositoryId);
			// The cache key is the site URL directly followed by the tracker id, so the same
			// tracker id on two sites gets separate entries.
			String currentInfo = settings.get(siteUrl + trackerId);
			// The server is queried only on a cache miss and only when the helper is a
			// TFSoapClient; any other helper falls through to the superclass name.
			if (currentInfo == null && helperObject instanceof TFSoapClient) {
				// try to fetch tracker name from TF
				try {
					TrackerDO trackerData = ((TFSoapClient) helperObject)
							.getConnection().getTrackerClient()
							.getTrackerData(trackerId);
					if (trackerData != null) {
						currentInfo = trackerData.getTitle();
						// Storing the fetched title lets later calls for this site and tracker
						// skip the remote lookup.
						settings.put(siteUrl + trackerId, currentInfo);
					}
				} catch (RemoteException e) {
					// do nothing
				}
			}
			if (currentInfo != null) {
				// The cached title is the tracker's; its metadata repository adds the suffix.
				if (repositoryId.endsWith("MetaData")) {
					currentInfo += " " + "MetaData";
				}
				return currentInfo;
			}
			// Reached when nothing is cached and no title could be fetched, whether because of a
			// null helper, another helper type, null tracker data or a swallowed RemoteException.
			return super.getFriendlyName(siteUrl, repositoryId, helperObject);
		} else {
			// Every non-tracker id gets this fixed label; the site URL and helper are not used.
			return "Planning Folders";
		}
	}
	
	@Override
	public GenericArtifact getRepositoryLayout(RepositoryMappingDirectionSite repositoryMappingDirectionSite, IProgressMonitor monitor) throws Exception {
		// Stays null when no extractor could be built for lack of credentials.
		GenericArtifact artifact = null;
		TFLayoutExtractor tfLayoutExtractor = getExtractor(repositoryMappingDirectionSite);
		if (tfLayoutExtractor != null) {
			// The repository to read is taken from the mapping itself, not from the direction
			// site.
			String teamForgeRepositoryId = repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId();
			artifact = tfLayoutExtractor.getRepositoryLayout(teamForgeRepositoryId);
		}
		return artifact;
	}
	
	@Override
	public void extract(
			RepositoryMappingDirectionSite repositoryMappingDirectionSite,
			CCFSchemaAndXSLTFileGenerator xmlFileGenerator, IProgressMonitor monitor)
			throws Exception {
		TFLayoutExtractor tfLayoutExtractor = getExtractor(repositoryMappingDirectionSite);
		// Without a URL, user and password nothing is extracted and no mapping files are created,
		// renamed or deleted.
		if (tfLayoutExtractor == null) return;
		String teamForgeRepositoryId = repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId();
		File tempArtifactToSchemaFile = null;
		File tempSchemaToArtifactFile = null;
		File tempRepositorySchemaFile = null;
		File artifactToSchemaXSLT = null;
		File schemaToArtifactXSLT = null;
		File repositorySchema = null;
		boolean isSourceOfThisRun = false;

		// In the FORWARD direction this repository is the source, so the source-schema file names
		// are used and isSourceOfThisRun is set; otherwise the target-schema names are used.
		if (repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection().equals(
				Directions.FORWARD)) {
			isSourceOfThisRun = true;
			// getMappingFile yields a temporary file; the final file sits in the same directory,
			// named from the base name plus extension, so a base name "x" gives "x.xsl".
			tempArtifactToSchemaFile = repositoryMappingDirectionSite.getMappingFile(
					repositoryMappingDirectionSite
							.getGenericArtifactToSourceRepositorySchemaFileName(),
					".xsl");
			artifactToSchemaXSLT = new File(tempArtifactToSchemaFile.getParent(),
					repositoryMappingDirectionSite
							.getGenericArtifactToSourceRepositorySchemaFileName()
							+ ".xsl");
			tempSchemaToArtifactFile = repositoryMappingDirectionSite
					.getMappingFile(
							repositoryMappingDirectionSite
									.getSourceRepositorySchemaToGenericArtifactFileName(),
							".xsl");
			schemaToArtifactXSLT = new File(tempSchemaToArtifactFile.getParent(),
					repositoryMappingDirectionSite
							.getSourceRepositorySchemaToGenericArtifactFileName()
							+ ".xsl");
			tempRepositorySchemaFile = repositoryMappingDirectionSite
					.getMappingFile(
							repositoryMappingDirectionSite
									.getSourceRepositorySchemaFileName(),
							".xsd");
			repositorySchema = new File(tempRepositorySchemaFile.getParent(),
					repositoryMappingDirectionSite
							.getSourceRepositorySchemaFileName()
							+ ".xsd");
		} else {
			tempArtifactToSchemaFile = repositoryMappingDirectionSite.getMappingFile(
					repositoryMappingDirectionSite
							.getGenericArtifactToTargetRepositorySchemaFileName(),
					".xsl");
			artifactToSchemaXSLT = new File(tempArtifactToSchemaFile.getParent(),
					repositoryMappingDirectionSite
							.getGenericArtifactToTargetRepositorySchemaFileName()
							+ ".xsl");
			tempSchemaToArtifactFile = repositoryMappingDirectionSite
					.getMappingFile(
							repositoryMappingDirectionSite
									.getTargetRepositorySchemaToGenericArtifactFileName(),
							".xsl");
			schemaToArtifactXSLT = new File(tempSchemaToArtifactFile.getParent(),
					repositoryMappingDirectionSite
							.getTargetRepositorySchemaToGenericArtifactFileName()
							+ ".xsl");
			tempRepositorySchemaFile = repositoryMappingDirectionSite
					.getMappingFile(
							repositoryMappingDirectionSite
									.getTargetRepositorySchemaFileName(),
							".xsd");
			repositorySchema = new File(tempRepositorySchemaFile.getParent(),
					repositoryMappingDirectionSite
							.getTargetRepositorySchemaFileName()
							+ ".xsd");
		}
		// Any existing final file is deleted first so the temporary file can be renamed onto its
		// name; each final file is then marked for removal when the JVM exits.
		if (artifactToSchemaXSLT.exists())
			artifactToSchemaXSLT.delete();
		tempArtifactToSchemaFile.renameTo(artifactToSchemaXSLT);
		artifactToSchemaXSLT.deleteOnExit();
		if (schemaToArtifactXSLT.exists())
			schemaToArtifactXSLT.delete();
		tempSchemaToArtifactFile.renameTo(schemaToArtifactXSLT);
		schemaToArtifactXSLT.deleteOnExit();
		if (repositorySchema.exists())
			repositorySchema.delete();
		tempRepositorySchemaFile.renameTo(repositorySchema);
		repositorySchema.deleteOnExit();
		// The final, renamed files are handed on, not the temporary ones.
		outputSchemaAndXSLTFiles(tfLayoutExtractor, teamForgeRepositoryId, xmlFileGenerator, artifactToSchemaXSLT, schemaToArtifactXSLT,
				repositorySchema, isSourceOfThisRun, monitor);
	}
	
	/**
	 * Builds an extractor from connection details found in this order: the landscape if it is a
	 * CcfConnectorSite, else the direction site's master client; returns null if any of URL, user
	 * or password is still null.
	 */
	private TFLayoutExtractor getExtractor(RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
		String teamForgeUrl = null;
		String username = null;
		String password = null;
		
		CcfConnectorSite ccfConnectorSite = null;
		ILandscapeSite landscapeSite = repositoryMappingDirectionSite.getLandscapeSite();
		if (landscapeSite instanceof CcfConnectorSite) {
			ccfConnectorSite = (CcfConnectorSite) landscapeSite;
		}
		
		if (ccfConnectorSite!= null) {	// if we are on a CCF connector site
			teamForgeUrl = ccfConnectorSite.getSourceForgeSite().getSiteUrl();
			username =  ccfConnectorSite.getSourceForgeSite().getUser();
			password = ccfConnectorSite.getSourceForgeSite().getPassword();
		} else {
			// we are either on a CCF Master Site, or on the Desktop
			CcfMasterClient masterClient = repositoryMappingDirectionSite.getCcfMasterClient();
			// With neither a connector site nor a master client, all three values stay null and
			// null is returned.
			if (masterClient != null) {
				// we are on a CCF Master Site and can get connection details from there
				try {
					LandscapeConfig[] landscapeConfigs = masterClient
							.getLandscapeConfigs(true);
					ParticipantConfig[] participantConfigs = masterClient
							.getParticipantConfigs(true);
					// Only the two named landscape entries are read; a null value becomes an empty
					// string, and the password is then passed through Activator.decodePassword. A
					// later entry with the same name overwrites an earlier one.
					for (LandscapeConfig landscapeConfig : landscapeConfigs) {
						if (landscapeConfig.getName().equals(
								"ccf.landscape.tf.username")) {
							username = landscapeConfig.getVal();
							if (username == null) {
								username = "";
							}
						} else if (landscapeConfig.getName().equals(
								"ccf.landscape.tf.password")) {
							password = landscapeConfig.getVal();
							if (password == null) {
								password = "";
							}
							password = Activator.decodePassword(password);
						}
					}
					// The first participant entry with the URL name wins because of the break.
					for (ParticipantConfig participantConfig : participantConfigs) {
						if (participantConfig.getName().equals(
								"ccf.participant.tf.url")) {
							teamForgeUrl = participantConfig.getVal();
							break;
						}
					}				
				} catch (Exception e) {
					// A failure is reported through the desktop Activator, and whatever values
					// were set before it stay in place for the null check below.
					com.galroto.desktop.Activator.handleError(e);
				}
			}
		}
		// A partial set of details, for example a URL with no password entry, yields no extractor.
		if (teamForgeUrl == null || username == null || password == null) {
			return null;
		}
		return new TFLayoutExtractor(
				teamForgeUrl, username, password);
	}
	
	/**
	 * Returns a soap client for the first AbstractSourceForgeSite found among the site and its
	 * ancestors, or else one built from the master client's configs. Unlike getExtractor,
	 * exceptions from the master client propagate to the caller, and a missing URL or credential
	 * reaches getSoapClient as null.
	 */
	public static TFSoapClient getTFSoapClient(CcfMasterClient ccfMasterClient, IGalroToSite site) throws Exception {
		// first, look for a SourceForge site among the site and its parents
		TFSoapClient soapClient = null;
		if (site != null) {
			IGalroToSite currentSite = site;
			while (currentSite != null) {
				if (currentSite instanceof AbstractSourceForgeSite) {
					SourceForgeSite sourceForgeSite = ((AbstractSourceForgeSite) currentSite).getSourceForgeSite();
					soapClient = TFSoapClient.getSoapClient(sourceForgeSite.getSiteUrl(), sourceForgeSite.getUser(),sourceForgeSite.getPassword());
					break;
				}
				// Climb to the parent until a SourceForge site is found or the root is passed.
				currentSite = currentSite.getParent();
			}
		}
		// Used when site is null or the walk left soapClient null; the config lookup matches the
		// one in getExtractor.
		if (soapClient == null) {
			String teamForgeUrl = null;
			String username = null;
			String password = null;
			LandscapeConfig[] landscapeConfigs = ccfMasterClient
					.getLandscapeConfigs(true);
			ParticipantConfig[] participantConfigs = ccfMasterClient
					.getParticipantConfigs(true);
			for (LandscapeConfig landscapeConfig : landscapeConfigs) {
				if (landscapeConfig.getName().equals(
						"ccf.landscape.tf.username")) {
					username = landscapeConfig.getVal();
					if (username == null) {
						username = "";
					}
				} else if (landscapeConfig.getName().equals(
						"ccf.landscape.tf.password")) {
					password = landscapeConfig.getVal();
					if (password == null) {
						password = "";
					}
					password = Activator.decodePassword(password);
				}
			}
			for (ParticipantConfig participantConfig : participantConfigs) {
				if (participantConfig.getName().equals(
						"ccf.participant.tf.url")) {
					teamForgeUrl = participantConfig.getVal();
					break;
				}
			}
			soapClient = TFSoapClient.getSoapClient(teamForgeUrl, username, password);
		} 
		return soapClient;
	}
}
