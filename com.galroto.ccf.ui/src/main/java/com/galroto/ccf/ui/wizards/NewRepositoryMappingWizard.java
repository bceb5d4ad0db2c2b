/*
 * Creates or extends a repository mapping between the "TF" side and the landscape's participant,
 * for one direction or both, and stores it through ccfMasterClient. The constructor loads the
 * field mapping templates at once and splits them into two sorted arrays by direction; the main
 * page's selected template index points into these arrays. On finish, validate runs first, then
 * createRepositoryMapping fills one direction object per selected direction and hands each to
 * createMapping. createMapping stores, in order, the external app, the repository mapping, the
 * direction and its field mapping. The fields addError, exception, conflictResolutionChanged and
 * the cached externalApp carry results out of the busy-indicator runnables back to performFinish.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfConnectorSite;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.IMappingSection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.swp.ScrumWorksMappingSection;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.teamforge.api.main.ProjectDO;

import java.io.File;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class NewRepositoryMappingWizard extends Wizard {
    private TFSoapClient soapClient;
    private CcfMasterClient ccfMasterClient;
    private Landscape landscape;
    private String scopedToProjectId;
    private CcfConnectorSite ccfConnectorSite;
    /**
     * Filled by getTemplates with FORWARD templates in the first array and all others in the
     * second, each sorted. If loading throws on the first call, both stay null.
     */
    private IFieldMappingTemplate[] teamForgeToParticipantTemplates,
            participantToTeamForgeTemplates;
    
    /**
     * Stays -1 until setDirection is called. It reaches the main page only in addPages, so a later
     * call has no effect on the page.
     */
    private int direction = -1;
    
    private NewRepositoryMappingWizardMainPage mainPage;
    /**
     * Created only when no repositoryMapping was passed in. Many branches test it for null to
     * choose between the mapping page's data and defaults taken from the existing mapping.
     */
    private NewRepositoryMappingWizardMappingPage mappingPage;
    
    /**
     * Set when a direction could not be stored. It stops the reverse pass after a failed forward
     * pass, and it makes performFinish keep the wizard open.
     */
    private boolean addError;
    /**
     * Set by createMapping when it lowers alwaysOverrideAndIgnoreLocks to alwaysOverride, so that
     * performFinish can warn after a successful finish.
     */
    private boolean conflictResolutionChanged;
    /**
     * Shared by the two createMapping calls of one finish, so the external app is looked up or
     * created only once. performFinish resets it before each try.
     */
    private ExternalApp externalApp;
    /**
     * Either passed in by the caller or null. After the first direction is stored it holds the
     * server's copy, so the second direction attaches to the same mapping.
     */
    private RepositoryMapping repositoryMapping;

    /**
     * Holds the last exception caught while storing, for the error dialog in performFinish.
     */
    private Exception exception;
    
	/**
	 * Read once when the wizard is built. When false, getTemplates keeps only templates of kind
	 * CUSTOM_XSLT or MAPPING_RULES.
	 */
	private boolean graphicalMappingAvailable = 
		Activator.getDefault().getPreferenceStore()
			.getBoolean("pref_graphical_mapping_available");
    
    public NewRepositoryMappingWizard(TFSoapClient soapClient,
            CcfMasterClient ccfMasterClient, Landscape landscape,
            RepositoryMapping repositoryMapping, String scopedToProjectId,
            CcfConnectorSite ccfConnectorSite) {
        this.soapClient = soapClient;
        this.ccfMasterClient = ccfMasterClient;
        this.landscape = landscape;
        this.repositoryMapping = repositoryMapping;
        this.scopedToProjectId = scopedToProjectId;
        this.ccfConnectorSite = ccfConnectorSite;
        // Called last, because the template queries need ccfMasterClient and ccfConnectorSite to
        // be set already.
        getTemplates();
    }
    
    public void setDirection(int direction) {
        this.direction = direction;
    }
    
    @Override
    public void addPages() {
        // A new mapping gets both pages. An existing repositoryMapping gets only the main page, so
        // mappingPage stays null.
        super.addPages();
        setWindowTitle(Messages.NewRepositoryMappingWizard_0);
        mainPage = new NewRepositoryMappingWizardMainPage(landscape);
        mainPage.setDirection(direction);
        addPage(mainPage);
        if (repositoryMapping == null) {
            mappingPage = new NewRepositoryMappingWizardMappingPage(soapClient,
                    ccfMasterClient, landscape, scopedToProjectId);
            addPage(mappingPage);
        }
    }

    @Override
    public boolean performFinish() {
    	// The flags are cleared before each try so that a failed earlier finish does not leak into
    	// this one. exception is set only in the catches of createMapping, which also set addError,
    	// so the error dialog is always followed by keeping the wizard open.
    	exception = null;
        // Runs before the other flags are cleared. A failed validation returns at once, without
        // touching anything on the server.
        if (!validate()) {
            return false;
        }
        
        // Cleared here so a new try looks up the external app again instead of reusing one from an
        // earlier failed finish.
        externalApp = null;
        addError = false;
        conflictResolutionChanged = false;
        createRepositoryMapping();
        
        if (exception != null) {
        	BrowserErrorDialog dialog = new BrowserErrorDialog(
        			getShell(), Messages.NewRepositoryMappingWizard_0, exception);
        	dialog.open();
        }
        
        if (addError) {
            return false;
        }
        
        // Reached only when every selected direction was stored, so the warning never appears
        // beside an error.
        if (conflictResolutionChanged) {
        	MessageDialog.openWarning(getShell(), Messages.NewRepositoryMappingWizard_0,
        			Messages.NewRepositoryMappingWizard_2);
        }
        
        return true;
    }
    
    private void createRepositoryMapping() {
        
        if (repositoryMapping == null) {
            repositoryMapping = new RepositoryMapping();
        }
        
        // A single direction object serves both passes. The reverse pass overwrites its conflict
        // policy, its fields and its direction, so the forward pass must finish with it first.
        RepositoryMappingDirection repositoryMappingDirection = new RepositoryMappingDirection();
        repositoryMappingDirection.setRepositoryMapping(repositoryMapping);
        
        // Create a repository mapping for TeamForge to participant.
        if (mainPage.teamForgeToParticipantButton.getSelection() || mainPage.bothButton.getSelection()) {
            
            repositoryMappingDirection.setConflictResolutionPolicy(
                    RepositoryMappingDirectionSite.getConflictResolutionByDescription(
                    mainPage.teamForgeToParticipantConflictResolutionCombo.getText()));
            
            // With a mapping page, the two sections fill in the source and target fields. Without
            // one, only the direction is set here, and the repository ids come from the existing
            // repositoryMapping.
            if (mappingPage != null) {
            	mappingPage.getTeamForgeMappingSection()
            			.updateSourceFields(repositoryMappingDirection);
                mappingPage.getParticipantMappingSection()
                        .updateTargetFields(repositoryMappingDirection);
            } else {
            	repositoryMappingDirection.setDirection(Directions.FORWARD);
            }
	
	        createMapping(repositoryMappingDirection);
	        
	        // A failed forward pass ends the method here, so with "both" selected nothing is
	        // attempted for the reverse direction.
	        if (addError) {
	            return;
	        }
        }
        
        // Create a repository mapping for participant to TeamForge.
        if (mainPage.participantToTeamForgeButton.getSelection() || mainPage.bothButton.getSelection()) {
        	
        	// Clears any active field mapping left on the shared object by the forward pass before
        	// the object is reused.
        	repositoryMappingDirection.setActiveFieldMapping(null);
        	
            repositoryMappingDirection.setConflictResolutionPolicy(
                    RepositoryMappingDirectionSite.getConflictResolutionByDescription(
                    mainPage.participantToTeamForgeConflictResolutionCombo.getText()));

            if (mappingPage != null) {
            	mappingPage.getTeamForgeMappingSection()
                        .updateTargetFields(repositoryMappingDirection);
                mappingPage.getParticipantMappingSection()
                        .updateSourceFields(repositoryMappingDirection);
            } else {
            	repositoryMappingDirection.setDirection(Directions.REVERSE);
            }
	
	        createMapping(repositoryMappingDirection);
        }
        
    }
    
    private void createMapping(
    		final RepositoryMappingDirection repositoryMappingDirection) {

    	// alwaysOverrideAndIgnoreLocks is kept only for a FORWARD direction whose participant
    	// system kind is "QC". For example, a REVERSE direction with that policy, or a FORWARD one
    	// to any other kind, is lowered to alwaysOverride and the warning flag is set. The
    	// direction must be non-null by this point.
    	if (repositoryMappingDirection.getConflictResolutionPolicy()
					.equals(ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks) && (
					!repositoryMappingDirection.getDirection().equals(Directions.FORWARD)
					|| !landscape.getParticipant().getSystemKind().equals("QC"))) {
			repositoryMappingDirection.setConflictResolutionPolicy(ConflictResolutionPolicy.alwaysOverride);
			conflictResolutionChanged = true;
    	}

        try {
        	ICcfParticipant sourceParticipant, targetParticipant;
        	String sourceRepositoryId, targetRepositoryId;
			// REVERSE makes the participant the source and "TF" the target. Every other direction
			// value is handled as forward, with the roles swapped.
			if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
				sourceParticipant = Activator.getCcfParticipantForType(landscape.getParticipant().getSystemKind());
				targetParticipant = Activator.getCcfParticipantForType("TF");
				sourceRepositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
				targetRepositoryId = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
			} else {
				targetParticipant = Activator.getCcfParticipantForType(landscape.getParticipant().getSystemKind());
				sourceParticipant = Activator.getCcfParticipantForType("TF");
				targetRepositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
				sourceRepositoryId = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
			}
			// A refusal from either side shows the same dialog, sets addError and returns before
			// anything is stored for this direction.
			if (!sourceParticipant.allowAsSourceRepository(sourceRepositoryId)) {
				showReverseNotAllowedDialog(sourceRepositoryId, targetRepositoryId);
				addError = true;
				return;
			}
			if (!targetParticipant.allowAsTargetRepository(targetRepositoryId)) {
				showReverseNotAllowedDialog(sourceRepositoryId, targetRepositoryId);
				addError = true;
				return;
			}
			// Resets the sync position: the version comes from the source participant, the
			// artifact id is "0" and the modification date is a fixed early timestamp.
			repositoryMappingDirection.setLastSourceArtifactVersion(
            		sourceParticipant.getNewRepositoryMappingVersion());
			repositoryMappingDirection.setLastSourceArtifactId("0");
			repositoryMappingDirection.setLastSourceArtifactModificationDate(
					Timestamp.valueOf("1999-01-01 00:00:00.0"));
		} catch (Exception e1) {
			// Reported as in the runnable's catch below, and nothing of this direction is stored.
			com.galroto.desktop.Activator.handleError(e1);
			addError = true;
			exception = e1;
			return;
		}
        
        // A new direction is created paused. For a direction that already exists, only its
        // conflict policy is taken over below, so this status is not applied to it.
        repositoryMappingDirection.setStatus(RepositoryMappingDirectionStatus.PAUSED);

        // All server calls run inside the runnable under a busy cursor. Exceptions cannot leave
        // run(), so they are recorded in addError and exception instead.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            @Override
            public void run() {
                try {
                	
                    if (externalApp == null) {
                    	
                    	// The external app is looked up by the path of the TF project that owns
                    	// the TeamForge repository id. If that project is not found, the path
                    	// stays null, the lookup is skipped and a new app is created with a null
                    	// path and title.
                    	String projectPath = null;
                    	String projectTitle = null;
                    	ProjectDO project = Activator.getProject(soapClient,
                    			repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId());
                    	if (project != null) {
                    		projectPath = project.getPath();
                    		projectTitle = project.getTitle();
                    	}
                    	
                    	if (projectPath != null) {
                    		externalApp = Activator.getExternalApp(ccfMasterClient, landscape, projectPath);
                    	}
                    	
                        if (externalApp == null) {
                        	externalApp = new ExternalApp();
                        	externalApp.setLandscape(landscape);
                        	externalApp.setProjectPath(projectPath);
                        	externalApp.setProjectTitle(projectTitle);
                        	externalApp = ccfMasterClient.createExternalApp(externalApp);
                        }
                    }
                    
                    repositoryMappingDirection.getRepositoryMapping()
                            .setExternalApp(externalApp);
                    
                    // An id of 0 means the mapping is not stored yet. It is looked up by external
                    // app and both repository ids, and only if that finds nothing is it created,
                    // with the description "teamForgeId/participantId", for example "a/b" for ids
                    // "a" and "b".
                    if (repositoryMapping == null || repositoryMapping.getId() == 0) {
                    	repositoryMapping = Activator.getRepositoryMapping(ccfMasterClient,
                    			externalApp,
                    			repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId(),
                    			repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId());
                    	
                    	if (repositoryMapping == null) {
		                    repositoryMapping = repositoryMappingDirection.getRepositoryMapping();
		                    repositoryMapping.setDescription(repositoryMapping.getTeamForgeRepositoryId()
		                    		+ "/" + repositoryMapping.getParticipantRepositoryId());
		                    repositoryMapping.setExternalApp(externalApp);
		                    repositoryMapping = ccfMasterClient.createRepositoryMapping(repositoryMapping);
                    	}
                    }
	        
                    RepositoryMappingDirection[] checkDirections = ccfMasterClient.getRepositoryMappingDirections(
                			repositoryMapping, repositoryMappingDirection.getDirection(), true);
                    
                    RepositoryMappingDirection updatedDirection = null;
                    // Only the first existing direction is used, and only its conflict resolution
                    // policy is changed. Otherwise the new direction is linked to the stored
                    // mapping and created.
                    if (checkDirections != null && checkDirections.length > 0) {
                    	// For an existing repository mapping direction, only the conflict resolution
                    	// is updated.
                    	updatedDirection = checkDirections[0];
                    	updatedDirection.setConflictResolutionPolicy(
                    			repositoryMappingDirection.getConflictResolutionPolicy());
                    	updatedDirection = ccfMasterClient.updateRepositoryMappingDirection(updatedDirection);
                    } else {
                    	repositoryMappingDirection.setRepositoryMapping(repositoryMapping);
                    	updatedDirection = ccfMasterClient.createRepositoryMappingDirection(repositoryMappingDirection);
                    }
                    
                    // Field mapping source, in order: the mapping page's participant section, else
                    // a fresh ScrumWorksMappingSection for system kind "SWP", else a template
                    // through createFieldMapping.
                    FieldMapping fieldMapping = null;
                    if (mappingPage != null) {
                    	fieldMapping = mappingPage.getParticipantMappingSection().getUpdatedFieldMapping(updatedDirection);
                    }
                    else if (landscape.getParticipant().getSystemKind().equals("SWP"))
                    {
                    	fieldMapping = (new ScrumWorksMappingSection()).getUpdatedFieldMapping(updatedDirection);
                    }
            	    if (fieldMapping != null) {
            	    	fieldMapping.setParent(updatedDirection);
            	    	// An id of 0 marks a field mapping that is not stored yet. After storing,
            	    	// it becomes the active one and the direction is updated a second time to
            	    	// record that.
            	    	if (fieldMapping.getId() == 0)
            	    	    fieldMapping = ccfMasterClient.createFieldMapping(fieldMapping);
            	    	else
            	    		fieldMapping = ccfMasterClient.updateFieldMapping(fieldMapping);
            	    	
            	    	updatedDirection.setActiveFieldMapping(fieldMapping);
            	    	updatedDirection = ccfMasterClient.updateRepositoryMappingDirection(updatedDirection);
            	    }
            	    else
            	    {
            	    	// An index of -1 means no template was selected. Other negative values
            	    	// also leave template null but still reach createFieldMapping, where -2
            	    	// selects the second family of default names. Any non-negative index must
            	    	// be within the array for that direction.
            	    	IFieldMappingTemplate template = null;
            	    	int templateIndex;
            	    	if (updatedDirection.getDirection().equals(Directions.FORWARD)) {
            	    		templateIndex = mainPage.getSelectedTeamForgeToParticipantTemplate();
            	    		if (templateIndex > -1) {
            	    			template = teamForgeToParticipantTemplates[templateIndex];
                	    	}
            	    	}
            	    	else {
            	    		templateIndex = mainPage.getSelectedParticipantToTeamForgeTemplate();
            	    		if (templateIndex > -1) {
            	    			template = participantToTeamForgeTemplates[templateIndex];
            	    		}
            	    	}
            			createFieldMapping(updatedDirection, template, templateIndex);
            	    }
            	    
                }  catch (Exception e) {
                    com.galroto.desktop.Activator.handleError(e);
                    addError = true;
                    exception = e;
                }
            }
        });
        
    }
    
    /**
     * Builds the field mapping for a stored direction: from the given template, else from a
     * default template found by name, else from a single custom XSLT rule read from a sample file.
     * It always creates a new field mapping on the server, makes it active and updates the
     * direction.
     */
    private FieldMapping createFieldMapping(
    		RepositoryMappingDirection repositoryMappingDirection,
    		IFieldMappingTemplate template, int templateIndex) throws Exception {
    	
    	FieldMapping fieldMapping = new FieldMapping();
    	fieldMapping.setParent(repositoryMappingDirection);
    	fieldMapping.setScope(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION);
    	

    	// Default names depend on the direction and the entity types. The participant's "Defect"
    	// is checked first, then the TF entity "PlanningFolder", then "TrackerItem"; if none
    	// matches, templateName stays null and the XSLT fallback is used.
    	if (template == null) {
    		IFieldMappingTemplate[] templates = null;
    		
    		ICcfParticipant teamForgeParticipant = Activator
    				.getCcfParticipantForType("TF");
    		ICcfParticipant participant = Activator.getCcfParticipantForType(
    				repositoryMappingDirection.getRepositoryMapping().getExternalApp()
					.getLandscape().getParticipant().getSystemKind());
    		String teamForgeEntityType = teamForgeParticipant.getEntityType(
    				repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId());
    		String participantEntityType = participant.getEntityType(
    				repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId());
	    			
    	    String templateName = null;
    	    if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
    	    	// For example, a REVERSE direction with index -2 and a participant entity type of
    	    	// "Defect" gets the first name of this branch.
    	    	if (templateIndex == -2) {
    	    		if (participantEntityType.equals("Defect")) {
    	    			templateName = "Default MapForce QC Defect to TF Tracker Item"; //$NON-NLS-1$
    	    		}
    	    		else if (teamForgeEntityType.equals("PlanningFolder")) {
    	    			templateName = "Default MapForce QC Requirement to TF Planning Folder"; //$NON-NLS-1$
    	    		}
    	    		else if (teamForgeEntityType.equals("TrackerItem")) {
    	    			templateName = "Default MapForce QC Requirement to TF Tracker Item"; //$NON-NLS-1$
    	    		}
    	    	}
    	    	else {
	    			if (participantEntityType.equals("Defect")) {
	    				templateName = "Default QC Defect to TF Tracker Item"; //$NON-NLS-1$
	    			}
	    			else if (teamForgeEntityType.equals("PlanningFolder")) {
	    				templateName = "Default QC Requirement to TF Planning Folder"; //$NON-NLS-1$
	    			}
	    			else if (teamForgeEntityType.equals("TrackerItem")) {
	    				templateName = "Default QC Requirement to TF Tracker Item"; //$NON-NLS-1$
	    			}
    	    	}
	    		templates = participantToTeamForgeTemplates;
    	    }
    	    else {
    	    	if (templateIndex == -2) {
    	    		if (participantEntityType.equals("Defect")) {
    	    			templateName = "Default MapForce TF Tracker Item to QC Defect"; //$NON-NLS-1$
    	    		}
    	    		else if (teamForgeEntityType.equals("PlanningFolder")) {
    	    			templateName = "Default MapForce TF Planning Folder to QC  " //$NON-NLS-1$ 
    	    					+ "Requirement"; //$NON-NLS-1$
    	    		}
    	    		else if (teamForgeEntityType.equals("TrackerItem")) {
    	    			templateName = "Default MapForce TF Tracker Item to QC Requirement"; //$NON-NLS-1$
    	    		}
    	    	}
    	    	else {
	    			if (participantEntityType.equals("Defect")) {
	    				templateName = "Default TF Tracker Item to QC Defect"; //$NON-NLS-1$
	    			}
	    			else if (teamForgeEntityType.equals("PlanningFolder")) {
	    				templateName = "Default TF Planning Folder to QC Requirement"; //$NON-NLS-1$
	    			}
	    			else if (teamForgeEntityType.equals("TrackerItem")) {
	    				templateName = "Default TF Tracker Item to QC Requirement"; //$NON-NLS-1$
	    			}
    	    	}
	    		templates = teamForgeToParticipantTemplates;
    	    }

    	    // Only an exact name match in the array for this direction is taken. The first match
    	    // wins.
    	    if (templateName != null) {
	    		for (IFieldMappingTemplate checkTemplate : templates) {
	    			if (checkTemplate.getName().equals(templateName)) {
	    				template = checkTemplate;
	    				break;
	    			}
	    		}
    	    }
    	}
    	
    	// Fallback: a single CUSTOM_XSLT_DOCUMENT rule from "source" to "target", neither of them
    	// top-level, whose XSLT text is loaded from a sample file in this bundle.
    	if (template == null) {
    		
	    	FieldMappingRule fieldMappingRule = new FieldMappingRule();
			fieldMappingRule.setType(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT);
			fieldMappingRule.setSource("source");
			fieldMappingRule.setSourceIsTopLevelAttribute(false);
			fieldMappingRule.setTarget("target");
			fieldMappingRule.setTargetIsTopLevelAttribute(false);
    		
    	    ICcfParticipant teamForgeParticipant = Activator
    				.getCcfParticipantForType("TF");
    		ICcfParticipant participant = Activator.getCcfParticipantForType(
    				repositoryMappingDirection.getRepositoryMapping().getExternalApp()
					.getLandscape().getParticipant().getSystemKind());
    		
    		String xsltFolder;
    		String sourceEntityType, targetEntityType;
    		String sourceParticipantType, targetParticipantType;
    		// The XSLT folder and the source and target roles are chosen by direction, in the same
    		// way as in createMapping.
    		if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
    			xsltFolder = Activator.XSLT_FOLDER_REVERSE;
    			sourceEntityType = participant
    					.getEntityType(repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId());
    			targetEntityType = teamForgeParticipant
    					.getEntityType(repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId());
    			sourceParticipantType = participant.getType();
    			targetParticipantType = teamForgeParticipant.getType();
    		}
    		else {
    			xsltFolder = Activator.XSLT_FOLDER_FORWARD;
    			sourceEntityType = teamForgeParticipant
    					.getEntityType(repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId());
    			targetEntityType = participant
    					.getEntityType(repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId());
    			sourceParticipantType = teamForgeParticipant.getType();
    			targetParticipantType = participant.getType();
    		}

    		String sampleFileName;
    		// Only when either entity type is "Req" is a specific file name built. For example,
    		// types "A" and "B" with entities "Req" and "Item" give "Sample_A_Req_2_B_Item.xsl";
    		// every other case uses "sample.xsl".
    		if (sourceEntityType != null &&
    				(sourceEntityType.equals("Req") || targetEntityType.equals("Req")))
    		{
    			sampleFileName = "Sample_" + sourceParticipantType + "_" + sourceEntityType
						+ "_2_" + targetParticipantType + "_" + targetEntityType
						+ ".xsl";
    		}
    		else
    			sampleFileName = "sample.xsl";
			// The bundle entry is resolved through FileLocator to a local file URL, and its path
			// is read as a File.
			File xsltFile = new File(FileLocator.resolve(Platform.getBundle(
					"com.galroto.ccf.ui").getEntry(
							xsltFolder + "/" + sampleFileName)).getFile()); //$NON-NLS-1$

			fieldMappingRule.setXmlContent(CcfMasterClient.readFile(xsltFile));
			List<FieldMappingRule> fieldMappingRules = new ArrayList<FieldMappingRule>();
			fieldMappingRules.add(fieldMappingRule);
    		fieldMapping.setRules(fieldMappingRules);
			
    	}
    	else {
    	
	    	// The link choice comes from the main page for this direction. A linked mapping gets
	    	// the template's scope, LANDSCAPE or EXTERNAL_APP, and copies no rules. An unlinked
	    	// one copies the rules and value maps and keeps the REPOSITORY_MAPPING_DIRECTION
	    	// scope.
	    	boolean link;
	    	if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
	    		link = mainPage.linkParticipantToTeamForgeTemplate();
	    	} else {
	    		link = mainPage.linkTeamForgeToParticipantTemplate();
	    	}
	
	    	if (link) {
	    		
	    		if (template instanceof FieldMappingLandscapeTemplate) {
	        		fieldMapping.setScope(FieldMappingScope.LANDSCAPE);
	    		} else if (template instanceof FieldMappingExternalAppTemplate) {
	    			fieldMapping.setScope(FieldMappingScope.EXTERNAL_APP);
	    		}
	    		
	    	} else {
	    		fieldMapping.setRules(template.getRules());
	    		fieldMapping.setValueMaps(template.getValueMaps());
	    	}

    	}
        
        // Kind and name follow the template when there is one. The XSLT fallback is named after
        // the CUSTOM_XSLT kind.
        if (template != null) {
        	fieldMapping.setKind(template.getKind());
        	fieldMapping.setName(template.getName());
        }
        else {
        	fieldMapping.setKind(FieldMappingKind.CUSTOM_XSLT);
        	fieldMapping.setName(FieldMappingKind.CUSTOM_XSLT.toString());
        }
        	
        // Always creates, never updates, because this field mapping was built fresh above with no
        // id.
        fieldMapping = ccfMasterClient.createFieldMapping(fieldMapping);
        
        repositoryMappingDirection.setActiveFieldMapping(fieldMapping);
        repositoryMappingDirection = ccfMasterClient.updateRepositoryMappingDirection(repositoryMappingDirection);

        return fieldMapping;
    	
    }
    
    private void showReverseNotAllowedDialog(String sourceRepositoryId,
    		String targetRepositoryId) {
		// Used for both the source and the target refusal. The message is "source=>target"
		// followed by a localized suffix, shown on the active shell.
		MessageDialog.openError(Display.getDefault().getActiveShell(),
				Messages.NewRepositoryMappingWizard_17,
				sourceRepositoryId + "=>" + targetRepositoryId //$NON-NLS-1$
						+ Messages.NewRepositoryMappingWizard_19);
    }
    
    
    /**
     * Without a mapping page there is nothing to check, so the result is true. Otherwise each
     * section that is non-null must pass its own validate call.
     */
    public boolean validate() {
        if (mappingPage != null) {
            IMappingSection teamForgeMappingSection = mappingPage
                    .getTeamForgeMappingSection();
            if (teamForgeMappingSection != null && !teamForgeMappingSection.validate(ccfMasterClient, ccfConnectorSite)) {
                return false;
            }
            IMappingSection participantMappingSection = mappingPage
                    .getParticipantMappingSection();
            if (participantMappingSection != null && !participantMappingSection.validate(ccfMasterClient, ccfConnectorSite)) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Returns the internal array itself; it is null if template loading failed on construction.
     */
    public IFieldMappingTemplate[] getTeamForgeToParticipantTemplates() {
        return teamForgeToParticipantTemplates;
    }
    
    public IFieldMappingTemplate[] getParticipantToTeamForgeTemplates() {
        return participantToTeamForgeTemplates;
    }
    
    private void getTemplates() {
        // Landscape templates are read first, then external app templates, but those only when a
        // connector site is present. Errors are reported and leave both arrays as they were, which
        // is null on the first call.
        BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
            @Override
            public void run() {
                try {
                    
                    List<IFieldMappingTemplate> teamForgeToParticipantTemplateList = new ArrayList<IFieldMappingTemplate>();
                    List<IFieldMappingTemplate> participantToTeamForgeTemplateList = new ArrayList<IFieldMappingTemplate>();
                    
                    FieldMappingLandscapeTemplate[] landscapeTemplates = ccfMasterClient.getFieldMappingLandscapeTemplates(false);
                    if (landscapeTemplates != null) {
                    	
	                    for (FieldMappingLandscapeTemplate landscapeTemplate : landscapeTemplates) {
	                    	// When graphical mapping is off, templates of any kind other than
	                    	// CUSTOM_XSLT and MAPPING_RULES are skipped.
	                    	if (!graphicalMappingAvailable) {
	                    		if (!landscapeTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT)
	                    				&& !landscapeTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
	                    			continue;
	                    		}
	                    	}
	
                    		// Any direction other than FORWARD, including REVERSE, goes into the
                    		// participant-to-TF list.
                    		if (landscapeTemplate.getDirection().equals(Directions.FORWARD)) {
	                    		teamForgeToParticipantTemplateList.add(landscapeTemplate);
	                    	} else {
	                    		participantToTeamForgeTemplateList.add(landscapeTemplate);
	                    	}
	                    }
	                    
                    }

                    if (ccfConnectorSite != null) {
                    	
                    	// A temporary ExternalApp that carries only the connector site's
                    	// integrated app id as its link id, used as the query key.
                    	ExternalApp externalApp = new ExternalApp();
	                    externalApp.setLinkId(ccfConnectorSite.getLinkPluggableComponentRow().getProjIntegratedAppId());
	                    
	                    FieldMappingExternalAppTemplate[] externalAppTemplates =
	                    		ccfMasterClient.getFieldMappingExternalAppTemplates(externalApp);
	                    
	                    if (externalAppTemplates != null) {
	                    	
		                    for (FieldMappingExternalAppTemplate externalAppTemplate : externalAppTemplates) {
	                    		if (!graphicalMappingAvailable) {
	                        		if (!externalAppTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT)
	                        				&& !externalAppTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
	                        			continue;
	                        		}
	                    		}
	
	                    		if (externalAppTemplate.getDirection().equals(Directions.FORWARD)) {
		                    		teamForgeToParticipantTemplateList.add(externalAppTemplate);
		                    	} else {
		                    		participantToTeamForgeTemplateList.add(externalAppTemplate);
		                    	}
		                    }
		                    
	                    }
                    	
                    }
                    
                    // Each array is sized exactly to its list and then sorted with Arrays.sort,
                    // which uses the templates' natural ordering.
                    teamForgeToParticipantTemplates = new IFieldMappingTemplate
                    		[teamForgeToParticipantTemplateList.size()];
                    teamForgeToParticipantTemplateList.toArray(teamForgeToParticipantTemplates);
                    Arrays.sort(teamForgeToParticipantTemplates);
                    
                    participantToTeamForgeTemplates = new IFieldMappingTemplate
            		[participantToTeamForgeTemplateList.size()];
		            participantToTeamForgeTemplateList.toArray(participantToTeamForgeTemplates);
		            Arrays.sort(participantToTeamForgeTemplates);

                }  catch (Exception e) {
                	  com.galroto.desktop.Activator.handleError(e);
                }
            }
        });
    }
    
    public Landscape getLandscape() throws Exception {
        // Asks the server each time rather than returning the landscape field passed to the
        // constructor.
        return ccfMasterClient.getLandscape();
    }
    
}
