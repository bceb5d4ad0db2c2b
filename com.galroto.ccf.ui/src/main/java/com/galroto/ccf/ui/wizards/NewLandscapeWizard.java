/*
 * Runs a wizard that creates a landscape on the master server linking the participant of type "TF"
 * with one other participant picked on the main page. The constructor keeps only the participants
 * the server's capabilities allow, and addPages builds one configuration page for each of them.
 * getNextPage and canFinish limit the flow to the main page, the "TF" page and the selected
 * participant's page. performFinish finds or creates both participants, writes their participant
 * configs, creates the landscape with its configs, then a forward and a reverse direction with
 * their direction configs. A failure there is held in a field and reported after the busy
 * indicator returns, and finish succeeds only when none occurred.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Capabilities;
import com.galroto.ccf.api.model.Direction;
import com.galroto.ccf.api.model.DirectionConfig;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.LandscapeConfig;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.ParticipantConfig;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.ILandscapeSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class NewLandscapeWizard extends Wizard {

	private IGalroToSite ccfLandscapeSite;
	private CcfMasterClient ccfMasterClient;
	
	private NewLandscapeWizardMainPage mainPage;
	private NewLandscapeWizardConfigurationPage teamForgePage;
	private ICcfParticipant[] ccfParticipants;
	private ICcfParticipant teamForgeParticipant;
	/**
	 * Holds the page of every participant except "TF"; a lookup with
	 * mainPage.getSelectedParticipant() finds a page only when the selection equals one of these
	 * keys.
	 */
	private Map <ICcfParticipant, NewLandscapeWizardConfigurationPage> pageMap =
		new HashMap <ICcfParticipant, NewLandscapeWizardConfigurationPage>();
	/**
	 * Set by performFinish and returned by getNewLandscape; after a successful finish it is the
	 * object returned by createLandscape.
	 */
	private Landscape newLandscape;
	/**
	 * Carries a failure out of the Runnable, whose run method cannot throw checked exceptions;
	 * reset at the start of every finish.
	 */
	private Exception exception;
	/**
	 * Lazy cache of every participant config on the server, filled by getParticipantConfigs and
	 * cleared at each finish so each attempt reads fresh data.
	 */
	private ParticipantConfig[] participantConfigs;
	
	public NewLandscapeWizard(IGalroToSite ccfLandscapeSite) {
		this.ccfLandscapeSite = ccfLandscapeSite;
		// This cast sits outside the try blocks, so a site that is not an ILandscapeSite makes the
		// constructor throw a ClassCastException.
		this.ccfMasterClient = ((ILandscapeSite) ccfLandscapeSite).getCcfMasterClient();
		try {
			List <ICcfParticipant> participantList = new ArrayList <ICcfParticipant>();
			Capabilities capabilities = null;
			try {
				// If this fails, capabilities stays null, and null means no filtering: every
				// participant is kept.
				capabilities = ((ILandscapeSite) ccfLandscapeSite).getCapabilities();
			}
			catch (Exception e) {
				// errors matching Messages.NewLandscapeWizard_0 are expected and not reported
				if (e.getMessage() == null || !e.getMessage().contains(Messages.NewLandscapeWizard_0)) {
					Activator.handleError(e);
				}
			}
			ccfParticipants = com.galroto.ccf.ui.Activator.getCcfParticipants();
	    	for (ICcfParticipant ccfParticipant: ccfParticipants) {
	    		// "TF" is always kept and remembered; others need their type among the server's
	    		// system kinds, e.g. kinds {"QC"} with types TF, QC and X keeps TF and QC.
	    		if (ccfParticipant.getType().equals("TF")) { //$NON-NLS-1$
	    			teamForgeParticipant = ccfParticipant;
	    			participantList.add(ccfParticipant);
	    		} else if (capabilities == null || capabilities.getParticipantSystemKinds().contains(ccfParticipant.getType())) {
	    			participantList.add(ccfParticipant);
	    		}
	    	}
	    	ccfParticipants = new ICcfParticipant[participantList.size()];
	    	participantList.toArray(ccfParticipants);
		}
		catch (Exception e) {
			Activator.handleError(e);
		}		
	}
	
	@Override
	public void addPages() {
		super.addPages();
		setWindowTitle(Messages.NewLandscapeWizard_1);
		mainPage = new NewLandscapeWizardMainPage(ccfLandscapeSite.getText());
		addPage(mainPage);
		teamForgePage = new NewLandscapeWizardConfigurationPage(teamForgeParticipant);
		addPage(teamForgePage);
		// "TF" already has its own page, so it is skipped; each other participant gets a page,
		// added in array order and registered in pageMap.
		for (ICcfParticipant ccfParticipant: ccfParticipants) {
			if (ccfParticipant.getType().equals("TF")) { //$NON-NLS-1$
				continue;
			}
			NewLandscapeWizardConfigurationPage participantPage = new NewLandscapeWizardConfigurationPage(ccfParticipant);
			addPage(participantPage);
			pageMap.put(ccfParticipant, participantPage);
		}
	}
	
	@Override
	public IWizardPage getNextPage(IWizardPage page) {
		// Flow is main page, then "TF" page, then the selected participant's page; null for any
		// other page ends the wizard, so pages of unselected participants are never reached.
		if (page == mainPage) {
			return teamForgePage;
		}
		else if (page == teamForgePage) {
			return pageMap.get(mainPage.getSelectedParticipant());
		}
		return null;
	}

	@Override
	public boolean canFinish() {
		// Only the three pages on the path count; pages of unselected participants never block
		// finishing.
		if (!mainPage.isPageComplete()) {
			return false;
		}
		else if (!teamForgePage.isPageComplete()) {
			return false;
		}
		return pageMap.get(mainPage.getSelectedParticipant()).isPageComplete();
	}
	
	@Override
	public boolean performFinish() {
		// Clears the previous attempt's error and config cache before a retry.
		exception = null;
		participantConfigs = null;
		// showWhile runs the Runnable synchronously on this thread, so exception is final once the
		// call returns.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable () {
			public void run() {
				try {
				boolean ccfMasterVersion11OrGreater = false;
				try {
					ccfMasterVersion11OrGreater = com.galroto.ccf.ui.Activator.isCcfMasterVersion11orGreater(ccfMasterClient);
				}
				catch (Exception e) {
					// ignored; treated as an older CCF master
				}
    			Participant teamForgeParticipant = null;
    			Participant participant = null;
    			Participant[] participants = ccfMasterClient.getParticipants();
    			// Scans existing participants by system kind; if several share a kind, the last
    			// one wins.
    			for (Participant part: participants) {
    				if (part.getSystemKind().equals("TF")) { //$NON-NLS-1$
    					teamForgeParticipant = part;
    				}
    				else if (part.getSystemKind().equals(mainPage.getSelectedParticipant().getType())) {
    					participant = part;
    				}
    			}
    			// Recorded before creation: a participant created here has no configs yet, so its
    			// configs are created directly without a lookup.
    			boolean teamForgeParticipantAlreadyExists = teamForgeParticipant != null;
    			if (teamForgeParticipant == null) {
        			// Create a Team Forge Participant
    	    		teamForgeParticipant = new Participant();
    	    		teamForgeParticipant.setSystemId("TeamForge"); //$NON-NLS-1$
    	    		teamForgeParticipant.setDescription("TeamForge"); //$NON-NLS-1$
    	    		teamForgeParticipant.setSystemKind("TF"); //$NON-NLS-1$
    	    		// Uses the local default time zone ID, e.g. "Europe/Berlin".
    	    		teamForgeParticipant.setTimezone(Calendar.getInstance().getTimeZone().getID());
    	    		// The server's returned object replaces the local one so later configs and the
    	    		// landscape refer to the stored participant and its id.
    	    		teamForgeParticipant = ccfMasterClient.createParticipant(teamForgeParticipant);
    			}
    			ParticipantConfig[] teamForgeParticipantConfigs = teamForgePage.getParticipantConfigs(teamForgeParticipant);
    			for (ParticipantConfig teamForgeParticipantConfig: teamForgeParticipantConfigs) {
    				teamForgeParticipantConfig.setParticipant(teamForgeParticipant);
            		createOrUpdateParticipantConfig(ccfMasterClient, teamForgeParticipant, teamForgeParticipantAlreadyExists, teamForgeParticipantConfig);
    			}
    			boolean participantAlreadyExists = participant != null;
    			if (participant == null) {
    				// Create the selected Participant
    				participant = new Participant();
    				// Type "QC" gets a fixed system ID; any other type uses its type code, e.g.
    				// type "X" gets system ID "X".
    				if (mainPage.getSelectedParticipant().getType().equals("QC")) { //$NON-NLS-1$
    					participant.setSystemId("Quality Center"); //$NON-NLS-1$				
    				}
    				else {
    					participant.setSystemId(mainPage.getSelectedParticipant().getType());
    				}
    				participant.setSystemKind(mainPage.getSelectedParticipant().getType());
    				participant.setDescription(mainPage.getSelectedParticipant().getName());
    				participant.setTimezone(Calendar.getInstance().getTimeZone().getID());
    				participant = ccfMasterClient.createParticipant(participant);
    			}
    			// This local array shadows the cache field; the cache used by getParticipantConfig
    			// is a separate value.
    			ParticipantConfig[] participantConfigs = pageMap.get(mainPage.getSelectedParticipant()).getParticipantConfigs(participant);
    			for (ParticipantConfig participantConfig: participantConfigs) {
    				participantConfig.setParticipant(participant);
            		createOrUpdateParticipantConfig(ccfMasterClient, participant, participantAlreadyExists, participantConfig);
    			}
    			// Created only after both participants exist, since the landscape refers to both;
    			// its name comes from the main page's description.
    			newLandscape = new Landscape();
    			newLandscape.setName(mainPage.getDescription());
    			newLandscape.setTeamForge(teamForgeParticipant);
    			newLandscape.setParticipant(participant);
    			newLandscape = ccfMasterClient.createLandscape(newLandscape);
    			// Landscape configs must follow createLandscape because each one is bound to the
    			// stored landscape.
    			LandscapeConfig[] teamForgeLandscapeConfigs = teamForgePage.getLandscapeConfigs(teamForgeParticipant);
    			for (LandscapeConfig teamForgeLandscapeConfig: teamForgeLandscapeConfigs) {
    				teamForgeLandscapeConfig.setLandscape(newLandscape);
    				ccfMasterClient.createLandscapeConfig(teamForgeLandscapeConfig);
    			}
    			LandscapeConfig[] participantLandscapeConfigs = pageMap.get(mainPage.getSelectedParticipant()).getLandscapeConfigs(participant);
    			for (LandscapeConfig participantLandscapeConfig: participantLandscapeConfigs) {
    				participantLandscapeConfig.setLandscape(newLandscape);
    				ccfMasterClient.createLandscapeConfig(participantLandscapeConfig);
    			}
    			// Create the Forward Direction
    			Direction forward = new Direction();
    			forward.setLandscape(newLandscape);
    			forward.setDirections(Directions.FORWARD);
    			forward.setDescription("TF" + mainPage.getSelectedParticipant().getType()); //$NON-NLS-1$
    			forward.setShouldStartAutomatically(false);
    			forward = ccfMasterClient.createDirection(forward);
    			// The "TF" page supplies the forward direction's configs and the selected
    			// participant's page the reverse ones.
    			DirectionConfig[] teamForgeDirectionConfigs = teamForgePage.getDirectionConfigs(ccfMasterVersion11OrGreater);
    			for (DirectionConfig teamForgeDirectionConfig: teamForgeDirectionConfigs) {
    				teamForgeDirectionConfig.setDirection(forward);
    				try {
    					teamForgeDirectionConfig = ccfMasterClient.createDirectionConfig(teamForgeDirectionConfig);
    				}
    				catch (Exception e) {
    					// a direction config the CCF master does not accept is skipped
    				}
    			}
    			// Create the Reverse Direction
    			Direction reverse = new Direction();
    			reverse.setLandscape(newLandscape);
    			reverse.setDirections(Directions.REVERSE);
    			reverse.setDescription(mainPage.getSelectedParticipant().getType() + "TF"); //$NON-NLS-1$
    			reverse.setShouldStartAutomatically(false);
    			reverse = ccfMasterClient.createDirection(reverse);
    			DirectionConfig[] participantDirectionConfigs = pageMap.get(mainPage.getSelectedParticipant()).getDirectionConfigs(ccfMasterVersion11OrGreater);
    			for (DirectionConfig participantDirectionConfig: participantDirectionConfigs) {
    				participantDirectionConfig.setDirection(reverse);
    				try {
    					participantDirectionConfig = ccfMasterClient.createDirectionConfig(participantDirectionConfig);
    				}
    				catch (Exception e) {
    					// a direction config the CCF master does not accept is skipped
    				}
    			}
				}
				catch (Exception e) {
					exception = e;
				}
			}
		});
		// Objects already created before the failure stay on the server; returning false keeps the
		// wizard open for another attempt.
		if (exception != null) {
			Activator.handleError(exception);
			BrowserErrorDialog dialog = new BrowserErrorDialog(getShell(), Messages.NewLandscapeWizard_1, exception);
			dialog.open();
		}
		return exception == null;
	}

	/**
	 * Returns the filtered array built in the constructor.
	 */
	public ICcfParticipant[] getCcfParticipants() {
		return ccfParticipants;
	}

	/**
	 * For an existing participant, a config with the same name on it gets the new value and is
	 * updated; otherwise, or for a new participant, the config is created.
	 */
	private void createOrUpdateParticipantConfig(CcfMasterClient ccfMasterClient, Participant participant, boolean participantAlreadyExists, ParticipantConfig participantConfig) throws Exception {
		if (participantAlreadyExists) {
			// we need to make sure an existing config gets updated instead of create one with the same name
			// for the same system kind
			ParticipantConfig updateConfig = getParticipantConfig(participant, participantConfig.getName());
			if (updateConfig == null) {
				ccfMasterClient.createParticipantConfig(participantConfig);
			}
			else {
				updateConfig.setVal(participantConfig.getVal());
				ccfMasterClient.updateParticipantConfig(updateConfig);
			}
		}
		else {
			ccfMasterClient.createParticipantConfig(participantConfig);
		}
	}

	/**
	 * Linear search of the cached configs by name and participant id; returns null when none
	 * matches.
	 */
	private ParticipantConfig getParticipantConfig(Participant participant, String name) throws Exception {
		ParticipantConfig participantConfig = null;
		ParticipantConfig[] participantConfigs = getParticipantConfigs();
		for (ParticipantConfig checkConfig: participantConfigs) {
			if (checkConfig.getName().equals(name) && checkConfig.getParticipant().getId() == participant.getId()) {
				participantConfig = checkConfig;
				break;
			}
		}
		return participantConfig;
	}
	
	/**
	 * The server is asked only on the first call after a reset; later calls reuse the array, so
	 * configs created afterwards are not in it.
	 */
	private ParticipantConfig[] getParticipantConfigs() throws Exception {
		if (participantConfigs == null) {
			participantConfigs = ccfMasterClient.getParticipantConfigs(true);
		}
		return participantConfigs;
	}

	/**
	 * Meaningful only after a finish that returned true.
	 */
	public Landscape getNewLandscape() {
		return newLandscape;
	}
}
