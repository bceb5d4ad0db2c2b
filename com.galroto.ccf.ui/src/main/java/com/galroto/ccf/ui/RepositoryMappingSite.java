/*
 * Represents one repository mapping as a tree node, labelled with both repository names joined by
 * a two-way arrow and decorated with a hospital entry count. The constructor resolves friendly
 * names once through the registered CCF participants and stores the result. For TeamForge trackers
 * it may build a SOAP client first. getChildSites asks the CCF master client for the mapping's
 * directions, filters them through visibility checkers, picks a site class per direction and can
 * load each direction's hospital count. getText, getFont and compareTo all read the
 * hospitalEntries value set from outside, so the label, font and sort order change with it.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.actions.DeleteRepositoryMappingAction;
import com.galroto.ccf.ui.swp.PbiRepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SwpRepositoryMappingDirectionSite;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.ccf.ui.tf.TeamForgeCcfParticipant;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;

public class RepositoryMappingSite extends AbstractCcfSite implements ISiteWithHospitalEntries {

	/**
	 * Mapping shown by this node; getImage and getChildSites walk its external app, landscape and
	 * participant chain on every call, so that chain must stay non-null.
	 */
	private RepositoryMapping repositoryMapping;
	/**
	 * Label computed once in the constructor; later changes to the mapping do not update it.
	 */
	private String friendlyName;
	/**
	 * Count supplied by setHospitalEntries; the default of zero means no suffix and the inherited
	 * font.
	 */
	private int hospitalEntries;

	public RepositoryMappingSite(RepositoryMapping repositoryMapping, GalroToSite parent, int sequence) {
		super(parent, sequence);
		this.repositoryMapping = repositoryMapping;
		ICcfParticipant teamForgeParticipant = null;
		ICcfParticipant participant = null;
		String repositoryUrl = null;
		// The landscape's TeamForge URL is passed to both participants' getFriendlyName and forms
		// part of the dialog settings key below.
		repositoryUrl = getLandscapeSite().getTeamForgeUrl();
		try {
			// Lookup failures are ignored here and below; a null participant keeps the raw
			// repository id as its name.
			teamForgeParticipant = Activator.getCcfParticipantForType("TF");
		}
		catch (Exception e) {  }
		try {
			participant = Activator.getCcfParticipantForType(
					repositoryMapping.getExternalApp().getLandscape().getParticipant().getSystemKind());
		}
		catch (Exception e) {  }
		String participantFriendlyName = repositoryMapping.getParticipantRepositoryId();
		String teamForgeFriendlyName = repositoryMapping.getTeamForgeRepositoryId();
		if (participant != null) {
			participantFriendlyName = participant.getFriendlyName(repositoryUrl, participantFriendlyName, null);
		}
		if (teamForgeParticipant != null) {
			TFSoapClient soapClient = null;
			// Only tracker ids may get a SOAP client. For other ids, and for trackers whose URL
			// plus tracker id already has a dialog settings entry, getFriendlyName receives a null
			// client.
			if (teamForgeFriendlyName.startsWith("tracker")) {
				String trackerId = Activator.getProjectOrTrackerId(teamForgeFriendlyName);
				String value = Activator.getDefault().getDialogSettings().get(repositoryUrl + trackerId);
				if (value == null) {
					CcfConnectorSite ccfConnectorSite = null;
					ILandscapeSite landscapeSite = this.getLandscapeSite();
					// When the landscape is a connector site, the client is built from its
					// SourceForge site URL and credentials. Otherwise it comes from
					// TeamForgeCcfParticipant via the master client, and a failure there is
					// reported and leaves the client null.
					if (landscapeSite instanceof CcfConnectorSite) {
						ccfConnectorSite = (CcfConnectorSite) landscapeSite;
					}
					if (ccfConnectorSite == null) {
						try {
							soapClient = TeamForgeCcfParticipant.getTFSoapClient(getCcfMasterClient(), null);
						}
						catch (Exception e) {
							com.galroto.desktop.Activator.handleError(e);
						}
					}
					else {
						soapClient = TFSoapClient.getSoapClient(ccfConnectorSite.getSourceForgeSite().getSiteUrl(),
								ccfConnectorSite.getSourceForgeSite().getUser(), ccfConnectorSite.getSourceForgeSite()
										.getPassword());
					}
				}
			}
			teamForgeFriendlyName = teamForgeParticipant
					.getFriendlyName(repositoryUrl, teamForgeFriendlyName, soapClient);
		}
		// For example, TeamForge name "Bugs" and participant name "Defects" give "Bugs ⇔ Defects".
		friendlyName = teamForgeFriendlyName + " " + "\u21d4" + " " + participantFriendlyName;
	}

	@Override
	public String getText() {
		// With 3 entries the label becomes "Bugs ⇔ Defects (3)"; zero or negative counts show the
		// bare name.
		if (hospitalEntries > 0) {
			return friendlyName + " (" + hospitalEntries + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}
		return friendlyName;
	}

	@Override
	public String getTextWithoutHospitalEntries() {
		return friendlyName;
	}

	@Override
	public Image getImage() {
		// SWP mappings get an icon chosen by the suffix of the participant repository id, checked
		// in the order shown. Any other suffix or system kind falls through to the generic mapping
		// icon.
		if (repositoryMapping.getExternalApp().getLandscape().getParticipant().getSystemKind().equals("SWP")) {
			String repositoryId = repositoryMapping.getParticipantRepositoryId();
			if (repositoryId.endsWith("-PBI")) {
				return Activator.getDefault().getImageRegistry().get("swp_pbi.png");
			} else if (repositoryId.endsWith("-Task")) {
				return Activator.getDefault().getImageRegistry().get("swp_task.png");
			} else if (repositoryId.endsWith("-Product")) {
				return Activator.getDefault().getImageRegistry().get("swp_product.gif");
			} else if (repositoryId.endsWith("-Release")) {
				return Activator.getDefault().getImageRegistry().get("swp_release.gif");
			} else if (repositoryId.endsWith("-MetaData")) {
				return Activator.getDefault().getImageRegistry().get("swp_metadata.gif");
			}
		}
		return Activator.getDefault().getImageRegistry().get("repositoryMapping.gif");
	}

	@Override
	public Font getFont() {
		if (hospitalEntries > 0) {
			return Activator.getDefault().getBoldItalicFont();
		}
		return super.getFont();
	}

	@Override
	public boolean hasChildren() {
		return true;
	}

	/**
	 * Builds the child nodes afresh on each call. Any failure while fetching or wrapping
	 * directions discards the partial list and returns a single ExceptionSite instead.
	 */
	protected IGalroToSite[] getChildSites() {
		int sequence = 0;
		List<IGalroToSite> childSiteList = new ArrayList<IGalroToSite>();
		boolean showHospitalCounts = Activator.getDefault().getPreferenceStore().getBoolean("pref_show_hospital_count");
		boolean showHiddenMappings = Activator.getDefault().getPreferenceStore().getBoolean("pref_show_hiden_mappings");

		IRepositoryMappingVisibilityChecker[] visibilityCheckers = null;
		// Checkers are consulted only when hidden mappings are not to be shown. If loading them
		// fails, the error is reported and every direction stays visible.
		if (!showHiddenMappings) {
			try {
				visibilityCheckers = Activator.getVisibilityCheckers();
			}
			catch(Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		}
		CcfMasterClient ccfMasterClient = getCcfMasterClient();
		try {
			RepositoryMappingDirection[] repositoryMappingDirections = getCcfMasterClient()
					.getRepositoryMappingDirections(repositoryMapping, true);
			for (RepositoryMappingDirection repositoryMappingDirection : repositoryMappingDirections) {
				boolean repositoryMappingDirectionVisible = true;
				// A direction is visible only if every checker accepts it; the loop stops at the
				// first rejection.
				if (visibilityCheckers != null && visibilityCheckers.length > 0) {
					for (IRepositoryMappingVisibilityChecker visibilityChecker : visibilityCheckers) {
						repositoryMappingDirectionVisible = visibilityChecker.isRepositoryMappingDirectionVisible(repositoryMappingDirection);
						if (!repositoryMappingDirectionVisible) {
							break;
						}
					}
				}
				if (repositoryMappingDirectionVisible) {
					ProjectRepositoryMappingDirectionSite repositoryMappingDirectionSite;
					// Site class priority: editable field mappings when the landscape enables
					// them. Next, for SWP landscapes, a PBI site when the participant repository
					// id contains "-PBI" and an SWP site otherwise. Failing both, the plain
					// project site.
					if (Activator.enableEditFieldMapping(repositoryMapping.getExternalApp().getLandscape())) {
						repositoryMappingDirectionSite = new ProjectRepositoryMappingDirectionSiteWithEditableFieldMappings(
								repositoryMappingDirection, this, sequence++);
					}
					else if (repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape()
							.getParticipant().getSystemKind().equals("SWP")) {
						if (repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId().contains("-PBI")) {
							repositoryMappingDirectionSite = new PbiRepositoryMappingDirectionSite(repositoryMappingDirection,
									this, sequence++);
						} else {
							repositoryMappingDirectionSite = new SwpRepositoryMappingDirectionSite(repositoryMappingDirection,
									this, sequence++);
						}
					}
					else {
						repositoryMappingDirectionSite = new ProjectRepositoryMappingDirectionSite(repositoryMappingDirection,
								this, sequence++);
					}
					// Each count is an extra master client call per direction, made only when the
					// preference is on and the user holds the Hospital permission.
					if (showHospitalCounts && hasPermission("Hospital")) { //$NON-NLS-1$
						repositoryMappingDirectionSite.setHospitalEntries(ccfMasterClient
								.getHospitalEntryCount(repositoryMappingDirection));
					}
					// Replaces the running sequence number, so reverse directions get 1 and all
					// others 0 regardless of the order the master client returned them.
					if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
						repositoryMappingDirectionSite.setSequence(1);
					}
					else {
						repositoryMappingDirectionSite.setSequence(0);
					}
					childSiteList.add(repositoryMappingDirectionSite);
				}
			}
		}
		catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
			return new IGalroToSite[] { new ExceptionSite(e) };
		}
		IGalroToSite[] childSiteArray = new IGalroToSite[childSiteList.size()];
		childSiteList.toArray(childSiteArray);
		return childSiteArray;
	}

	public RepositoryMapping getRepositoryMapping() {
		return repositoryMapping;
	}

	public void setHospitalEntries(int hospitalEntries) {
		this.hospitalEntries = hospitalEntries;
	}

	@Override
	public int compareTo(Object compareToObject) {
		// Compares full labels, hospital suffix included, so "Bugs ⇔ Defects" sorts before "Bugs ⇔
		// Defects (3)"; other types use the inherited comparison.
		if (compareToObject instanceof RepositoryMappingSite) {
			RepositoryMappingSite compareToSite = (RepositoryMappingSite) compareToObject;
			return getText().compareTo(compareToSite.getText());
		}
		return super.compareTo(compareToObject);
	}

	public IActionDelegate getDeleteAction() {
		DeleteRepositoryMappingAction deleteAction = new DeleteRepositoryMappingAction();
		// Primes the new action with the view's current selection rather than a passed-in one, so
		// it acts on whatever nodes are selected at this moment.
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
		return deleteAction;
	}

}
