/*
 * Serves as the base for mapping wizards, reaching the repository mapping direction site given at
 * construction. The TeamForge SOAP client and ScrumWorks endpoint are built lazily from the site's
 * CCF master client and cached in fields. A failed build is reported through Activator.handleError
 * and leaves the field null, so the next call tries again. The product, product id, tracker and
 * project values are all read from the ids of the site's repository mapping on each call, except
 * the project id, which is cached once found.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.ScrumWorksCcfParticipant;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.desktop.Activator;
import com.galroto.teamforge.api.tracker.TrackerDO;
import com.danube.scrumworks.api2.client.ScrumWorksAPIService;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import org.eclipse.jface.wizard.Wizard;

/**
 * Abstract mapping wizard. Provides methods to fetch the soap client and the
 * ScrumWorks endpoint from the rmd.
 * 
 */
public abstract class AbstractMappingWizard extends Wizard {

	/**
	 * Cached by getSoapClient; stays null until a build succeeds.
	 */
	private TFSoapClient soapClient;
	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;
	private ScrumWorksAPIService scrumWorksEndpoint;
	/**
	 * Cached project id; holds only values starting with "proj", so a null here makes getProject
	 * recompute.
	 */
	private String projectId;

	public AbstractMappingWizard(
			RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
		this.repositoryMappingDirectionSite = repositoryMappingDirectionSite;
	}

	public boolean needsProgressMonitor() {
		return true;
	}

	public RepositoryMappingDirectionSite getRepositoryMappingDirectionSite() {
		return repositoryMappingDirectionSite;
	}

	/**
	 * Returns null after a failed build, once the error has been reported.
	 */
	public TFSoapClient getSoapClient() {
		if (soapClient == null) {
			CcfMasterClient ccfMasterClient = repositoryMappingDirectionSite
					.getCcfMasterClient();
			try {
				soapClient = TeamForgeCcfParticipant.getTFSoapClient(
						ccfMasterClient, repositoryMappingDirectionSite);
			} catch (Exception e) {
				Activator.handleError(e);
			}
		}
		return soapClient;
	}

	/**
	 * On failure the ScrumWorks credentials are cleared before the error is reported, and null is
	 * returned.
	 */
	public ScrumWorksAPIService getScrumWorksEndpoint()
			throws MalformedURLException {
		if (scrumWorksEndpoint == null) {
			try {
				scrumWorksEndpoint = ScrumWorksCcfParticipant
						.getScrumWorksEndpoint(repositoryMappingDirectionSite
								.getCcfMasterClient());
			} catch (Exception e) {
				ScrumWorksCcfParticipant.clearCredentials();
				Activator.handleError(e);
			}
		}
		return scrumWorksEndpoint;
	}

	/**
	 * Drops everything from the last "(" (or, if there is none, the last "-") onward. For example,
	 * "Alpha(12)" gives "Alpha". An id with neither is returned whole. A null repository id gives
	 * null.
	 */
	public String getProduct() {
		String repositoryId = repositoryMappingDirectionSite
				.getRepositoryMappingDirection().getRepositoryMapping()
				.getParticipantRepositoryId();
		if (repositoryId != null) {
			int index = repositoryId.lastIndexOf("(");
			if (index == -1) {
				index = repositoryId.lastIndexOf("-");
			}
			return index == -1 ? repositoryId : repositoryId.substring(0, index);
		}
		return null;
	}

	/**
	 * Parsing of the participant repository id into a number is left entirely to
	 * ScrumWorksCcfParticipant.
	 */
	public Long getProductId() {
		String repositoryId = repositoryMappingDirectionSite
				.getRepositoryMappingDirection().getRepositoryMapping()
				.getParticipantRepositoryId();
		return ScrumWorksCcfParticipant
				.retrieveProductIdFromRepositoryId(repositoryId);
	}

	public String getTracker() {
		return repositoryMappingDirectionSite.getRepositoryMappingDirection()
				.getRepositoryMapping().getTeamForgeRepositoryId();
	}

	/**
	 * The part before the first "-" is taken: "proj1001-x" gives "proj1001". An id starting with
	 * "tracker" is looked up over SOAP and replaced by its tracker's project id.
	 */
	public String getProject() {
		if (projectId == null) {
			String result = null;
			String teamForgeRepositoryId = repositoryMappingDirectionSite
					.getRepositoryMappingDirection().getRepositoryMapping()
					.getTeamForgeRepositoryId();
			int index = teamForgeRepositoryId.indexOf("-");
			if (index != -1) {
				result = teamForgeRepositoryId.substring(0, index);
			} else {
				result = teamForgeRepositoryId;
			}
			// getSoapClient has reported its failure when it gives null; the id then stays as it is.
			if (result.startsWith("tracker") && getSoapClient() != null) {
				try {
					TrackerDO tracker = getSoapClient().getTrackerInformation(
							result);
					if (tracker != null) {
						result = tracker.getProjectId();
					}
				} catch (RemoteException e) {
					Activator.handleError(e);
				}
			}
			// Anything not starting with "proj" is dropped to null, so a failed lookup is retried
			// on the next call.
			projectId = result.startsWith("proj") ? result : null;
		}
		return projectId;
	}

}
