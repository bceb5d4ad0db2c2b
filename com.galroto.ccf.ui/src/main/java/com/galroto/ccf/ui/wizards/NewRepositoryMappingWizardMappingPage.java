/*
 * Builds the second wizard page, which hosts the mapping sections supplied by two participant
 * plugins: type "TF" and the landscape participant's system kind. The constructor looks up both
 * participants. createControl asks each for its section, places the section's composite on the
 * page and registers the page as its completion listener. The page is complete only when every
 * section that exists reports isPageComplete; a missing participant or section is skipped.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.IPageCompleteListener;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.generic.GenericCcfParticipant;
import com.galroto.ccf.ui.tf.TFSoapClient;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;

public class NewRepositoryMappingWizardMappingPage extends WizardPage implements
		IPageCompleteListener
{

	private TFSoapClient soapClient;
	private CcfMasterClient ccfMasterClient;
	private Landscape landscape;
	private String scopedToProjectId;
	private ICcfParticipant teamForgeParticipant;
	private ICcfParticipant participant;
	private IMappingSection teamForgeMappingSection;
	private IMappingSection participantMappingSection;
	public static final String PREVIOUS_QC_DOMAIN = "NewProjectMapping.previousDomain."; //$NON-NLS-1$
	public static final String PREVIOUS_QC_DOMAIN_COUNT = "NewProjectMapping.previousDomainCount"; //$NON-NLS-1$

	public NewRepositoryMappingWizardMappingPage(TFSoapClient soapClient,
			CcfMasterClient ccfMasterClient, Landscape landscape,
			String scopedToProjectId)
	{
		super(
				"mappingPage", Messages.NewRepositoryMappingWizardMappingPage_3, //$NON-NLS-1$
				Activator.getDefault().getImageDescriptor("new_repository_mapping_wizban.png")); //$NON-NLS-1$
		this.soapClient = soapClient;
		this.ccfMasterClient = ccfMasterClient;
		this.landscape = landscape;
		this.scopedToProjectId = scopedToProjectId;
		// Needs landscape already assigned, since the lookup reads its participant's system kind.
		getCcfParticipants();
		// The page starts incomplete. createControl re-evaluates the state once the sections exist;
		// each section gets this page through setProjectPage and calls setPageComplete() again.
		super.setPageComplete(false);
	}

	public void createControl(Composite parent)
	{
		Composite outerContainer = new Composite(parent, SWT.NONE);
		outerContainer.setLayout(new GridLayout());

		outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

		if (teamForgeParticipant != null)
		{
			teamForgeMappingSection = teamForgeParticipant.getMappingSection();
			if (teamForgeMappingSection != null)
			{
				// The sections add their composites to outerContainer in call order, so the "TF"
				// section appears above the participant's.
				teamForgeMappingSection.getComposite(outerContainer,
						soapClient, ccfMasterClient, scopedToProjectId, false);
				teamForgeMappingSection.setProjectPage(this);
			}
		}
		if (participant != null)
		{
			participantMappingSection = participant.getMappingSection();
			if (participantMappingSection != null)
			{
				participantMappingSection.getComposite(outerContainer,
						soapClient, ccfMasterClient, scopedToProjectId, false);
				participantMappingSection.setProjectPage(this);
			}
		}

		// Sets the first completion state from the sections now that they exist.
		setPageComplete();
		setMessage(Messages.NewRepositoryMappingWizardMappingPage_4);
		setControl(outerContainer);
	}

	/**
	 * Called by the sections through IPageCompleteListener whenever their own completion may have
	 * changed.
	 */
	public void setPageComplete()
	{
		super.setPageComplete(canFinish());
	}

	/**
	 * A null section counts as complete, so with no sections at all the page can finish.
	 */
	private boolean canFinish()
	{
		if (teamForgeMappingSection != null
				&& !teamForgeMappingSection.isPageComplete())
		{
			return false;
		}
		if (participantMappingSection != null
				&& !participantMappingSection.isPageComplete())
		{
			return false;
		}
		return true;
	}

	private void getCcfParticipants()
	{
		try
		{
			teamForgeParticipant = Activator
					.getCcfParticipantForType("TF"); //$NON-NLS-1$
			// Any exception is reported, and any participant not found by then stays null;
			// createControl then shows no section for it.
			participant = Activator.getCcfParticipantForType(landscape
					.getParticipant().getSystemKind());
			if (participant != null
					&& landscape.getParticipant().getSystemKind().equals(
							"GENERIC")) //$NON-NLS-1$
			{
				// For the "GENERIC" kind, the participant's description comes from the landscape
				// participant's system id.
				String systemId = landscape.getParticipant().getSystemId();
				participant.setDescription(GenericCcfParticipant
						.getDescription(systemId));
			}
		}
		catch (Exception e)
		{
			com.galroto.desktop.Activator.handleError(e);
		}
	}

	/**
	 * Null until createControl runs, or when the participant or its section is absent.
	 */
	public IMappingSection getTeamForgeMappingSection()
	{
		return teamForgeMappingSection;
	}

	public IMappingSection getParticipantMappingSection()
	{
		return participantMappingSection;
	}
}
