/*
 * Shows one direction of a repository mapping, between a TeamForge repository and a participant
 * repository, as a node in the site tree and in the properties view. The constructor works out the
 * source and target system ids, repository ids and display names from the direction, and the many
 * file-name builders combine those ids. The children are the direction's field mappings, fetched
 * only when the "Mapping Rules" permission is held. A hospital count set by refreshHospitalEntries
 * or setHospitalEntries changes the label and the font. setDescriptors, called at the end of the
 * constructor, builds the property ids that getPropertyValue answers.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.model.ConflictResolutionPolicy;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.actions.ChangeRepositoryMappingAction;
import com.galroto.ccf.ui.actions.DeleteRepositoryMappingAction;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.qc.QualityCenterCcfParticipant;
import com.galroto.ccf.ui.tf.TFLayoutExtractor;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.PropertyDescriptor;

public class RepositoryMappingDirectionSite extends AbstractCcfSite implements ISiteWithHospitalEntries {

    /**
     * Replaced by refresh and setRepositoryMappingDirection; equals, hashCode and every property
     * lookup read through it.
     */
    private RepositoryMappingDirection repositoryMappingDirection;
	/**
	 * Zero means no count is shown; set by refreshHospitalEntries or setHospitalEntries.
	 */
	private int hospitalEntries;
	/**
	 * These six values are set once in the constructor, and refresh does not recompute them.
	 */
	private String sourceFriendlyName;
	private String targetFriendlyName;
	private String sourceSystemId;
	private String sourceRepositoryId;
	private String targetSystemId;
	private String targetRepositoryId;

	/**
	 * The four descriptions are converted to and from ConflictResolutionPolicy values by the two
	 * static methods near the end of the class.
	 */
	public static final String CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_IGNORE =
		"Do not update target artifact";
	public static final String CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE =
		"Overwrite target artifact";
	public static final String CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE_AND_IGNORE_LOCKS =
		"Overwrite target artifact and ignore locks";
	public static final String CONFLICT_RESOLUTION_DESCRIPTION_QUARANTINE_ARTIFACT =
		"Store artifact in hospital";

	/**
	 * Each P_ID_ value is a property id given to setDescriptors and matched in getPropertyValue;
	 * the paired P_ value is its display label.
	 */
	public static String P_ID_SOURCE_LAST_MODIFICATION_TIME = "srcLastMod";
	public static String P_SOURCE_LAST_MODIFICATION_TIME =
		Messages.RepositoryMappingDirectionSite_0;
	public static String P_ID_SOURCE_LAST_ARTIFACT_VERSION = "srcLastArtVer";
	public static String P_SOURCE_LAST_ARTIFACT_VERSION =
		Messages.RepositoryMappingDirectionSite_1;
	public static String P_ID_SOURCE_LAST_ARTIFACT_ID = "srcLastArtId";
	public static String P_SOURCE_LAST_ARTIFACT_ID =
		Messages.RepositoryMappingDirectionSite_2;
	public static String P_ID_CONFLICT_RESOLUTION_PRIORITY = "confResPty";
	public static String P_CONFLICT_RESOLUTION_PRIORITY =
		Messages.RepositoryMappingDirectionSite_3;

	/**
	 * getInitialMFDFileName joins these pieces, for example
	 * "CreateInitialMFD-QCDefect-TFTrackerItem.xsl".
	 */
	public static final String CREATE_INITIAL_MFD_FILE_PREFIX = "CreateInitialMFD";
	public static final String CREATE_INITIAL_MFD_FILE_SUFFIX = ".xsl";
	public static final String CREATE_INITIAL_MFD_FILE_TF_PF = "TFPlanningFolder";
	public static final String CREATE_INITIAL_MFD_FILE_TF_TRACKER_ITEM = "TFTrackerItem";
	public static final String CREATE_INITIAL_MFD_FILE_SEPARATOR = "-";
	public static final String CREATE_INITIAL_MFD_FILE_QC_DEFECT = "QCDefect";
	public static final String CREATE_INITIAL_MFD_FILE_QC_REQUIREMENT = "QCRequirement";
	
	/**
	 * Rebuilt from scratch on each setDescriptors call; getPropertyDescriptors hands out an array
	 * of it.
	 */
	public List<PropertyDescriptor> customDescriptors;

    public RepositoryMappingDirectionSite(
	    RepositoryMappingDirection repositoryMappingDirection,
	    GalroToSite parent, int sequence) {
        super(parent, sequence);
        this.repositoryMappingDirection = repositoryMappingDirection;
    	// Both participants stay null when the landscape has no TeamForge URL or a lookup throws,
    	// and the display names then fall back to the raw repository ids.
    	ICcfParticipant teamForgeParticipant = null;
    	ICcfParticipant participant = null;
		ILandscapeSite landscapeSite = getLandscapeSite();
		String repositoryUrl = landscapeSite.getTeamForgeUrl();
		if (repositoryUrl!=null) {
	    	try {
	    		// Exceptions are swallowed so that a missing participant type leaves the reference
	    		// null instead of failing construction.
	    		teamForgeParticipant = Activator.getCcfParticipantForType("TF");
			} catch (Exception ex) {
			}
	    	try {
				// The participant type is looked up by the system kind of the landscape's
				// participant.
				participant = Activator.getCcfParticipantForType(repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemKind());
			} catch (Exception ex) {
			}
		}
        // REVERSE makes the participant the source and TeamForge the target; any other direction
        // swaps them, so every file name below changes order with the direction.
        if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
			sourceSystemId = repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemId();
			sourceRepositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
			targetSystemId = repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getTeamForge().getSystemId();
			targetRepositoryId = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
        	sourceFriendlyName = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
        	targetFriendlyName = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
        	if (participant != null) {
        		sourceFriendlyName = participant.getFriendlyName(repositoryUrl, sourceFriendlyName, null);
        	}
        	if (teamForgeParticipant != null) {
        		targetFriendlyName = teamForgeParticipant.getFriendlyName(repositoryUrl, targetFriendlyName, null);
        	}
        } else {
			targetSystemId = repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemId();
			targetRepositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
			sourceSystemId = repositoryMappingDirection.getRepositoryMapping().getExternalApp().getLandscape().getTeamForge().getSystemId();
			sourceRepositoryId = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
        	targetFriendlyName = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
        	sourceFriendlyName = repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId();
        	if (participant != null) {
        		targetFriendlyName = participant.getFriendlyName(repositoryUrl, targetFriendlyName, null);
        	}
        	if (teamForgeParticipant != null) {
        		sourceFriendlyName = teamForgeParticipant.getFriendlyName(repositoryUrl, sourceFriendlyName, null);
        	}
       }
       // Must run after repositoryMappingDirection is assigned, because it reads the direction's
       // config names.
       setDescriptors();
    }

    /**
     * With a source name "A", a target name "B" and 3 hospital entries this gives "A ⇒ B (3)";
     * with 0 entries it gives "A ⇒ B".
     */
    public String getText() {
		if (hospitalEntries > 0) {
			return sourceFriendlyName + " " + '\u21d2' + " " + targetFriendlyName + " (" + hospitalEntries + ")";
		}
		return sourceFriendlyName + " " + '\u21d2' + " " + targetFriendlyName;
    }

    /**
     * Same label as getText but without the count, whatever hospitalEntries holds.
     */
    public String getTextWithoutHospitalEntries() {
		return sourceFriendlyName + " " + '\u21d2' + " " + targetFriendlyName;
    }

    /**
     * Only the PAUSED status gets the paused icon; every other status shows the running icon.
     */
    public Image getImage() {
		if (repositoryMappingDirection.getStatus().equals(RepositoryMappingDirectionStatus.PAUSED)) {
			return Activator.getDefault()
				.getImageRegistry().get("repositoryMappingDirection_paused.gif");//$NON-NLS-1$
		} else {
			return Activator.getDefault()
				.getImageRegistry().get("repositoryMappingDirection_running.gif");//$NON-NLS-1$
		}
    }

    /**
     * Bold italic flags a direction that has hospital entries; otherwise the inherited font is
     * used.
     */
    public Font getFont() {
		if (hospitalEntries > 0) {
			return Activator.getDefault().getBoldItalicFont();
		}
		return super.getFont();
    }

    /**
     * The change dialog opens only when all three permissions are held; otherwise a double-click
     * does nothing.
     */
    public void doubleClick(StructuredViewer viewer) {
    	ILandscapeSite landscapeSite = getLandscapeSite();
    	if (landscapeSite.hasPermission("Reset Synchronization Status") &&
			landscapeSite.hasPermission("Pause Synchronization") &&
			landscapeSite.hasPermission("Mapping Rules")) {
	        new ChangeRepositoryMappingAction(this).run(null);
    	}
    }

    /**
     * Without "Mapping Rules" this returns an empty array. The site class depends on the scope,
     * and sequence numbers run 0, 1, 2 in fetch order.
     */
    protected IGalroToSite[] getChildSites() {
        List<IGalroToSite> childSites = new ArrayList<IGalroToSite>();
    	if (hasPermission("Mapping Rules")) {
	        int sequence = 0;
	        
	        try {
	            FieldMapping[] fieldMappings = getCcfMasterClient().getFieldMappings(repositoryMappingDirection, false);
	            for (FieldMapping fieldMapping: fieldMappings) {
		    		if (fieldMapping.getScope().equals(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION)) {
		    	        childSites.add(new RmdScopedFieldMappingSite(this, sequence++, fieldMapping));
		    		} else {
		    	        childSites.add(new FieldMappingSite(this, sequence++, fieldMapping));
		    		}
	            }
	        } catch (Exception e) {
	            com.galroto.desktop.Activator.handleError(e);
	            childSites.add(new ExceptionSite(e));
	        }
    	}
    	
        IGalroToSite[] childSiteArray = new IGalroToSite[childSites.size()];
        childSites.toArray(childSiteArray);
    	return childSiteArray;
    }

    /**
     * Reports only the permission, so a node can expand to no children or to an error node.
     */
    public boolean hasChildren() {
    	return hasPermission("Mapping Rules");
    }

    /**
     * The action is primed with the current selection of the site view, not with this site
     * directly.
     */
    public IActionDelegate getDeleteAction() {
    	DeleteRepositoryMappingAction deleteAction = new DeleteRepositoryMappingAction();
		deleteAction.selectionChanged(null, GalroToSiteView.getView().getSelection());
    	return deleteAction;
    }

    public RepositoryMappingDirection getRepositoryMappingDirection() {
        return repositoryMappingDirection;
    }

    public void setRepositoryMappingDirection(
	    RepositoryMappingDirection repositoryMappingDirection) {
        this.repositoryMappingDirection = repositoryMappingDirection;
    }

	public int getHospitalEntries() {
		return hospitalEntries;
	}

	public void setHospitalEntries(int hospitalEntries) {
		this.hospitalEntries = hospitalEntries;
	}

	/**
	 * Hidden as soon as any checker rejects the direction. With no checkers, or when a checker
	 * throws, the direction counts as visible.
	 */
	public boolean isHiddenMapping() {
		try {
			IRepositoryMappingVisibilityChecker[] visibilityCheckers = Activator.getVisibilityCheckers();
			if (visibilityCheckers != null && visibilityCheckers.length > 0) {
				for (IRepositoryMappingVisibilityChecker checker: visibilityCheckers) {
					if (!checker.isRepositoryMappingDirectionVisible(repositoryMappingDirection)) {
						return true;
					}
				}
				return false;
			}
		} catch (Exception e) {
		}
		return false;
	}
	
	public boolean isPaused() {
		return repositoryMappingDirection.getStatus().equals(RepositoryMappingDirectionStatus.PAUSED); 			
	}
	
	/**
	 * Reloads the direction by id. On failure the old object is kept and an error dialog is shown.
	 */
	public void refresh() {
		super.refresh();
        try {
        	repositoryMappingDirection = getCcfMasterClient().getRepositoryMappingDirection(repositoryMappingDirection.getId());
		} catch (Exception e) {
			com.galroto.desktop.Activator.handleError(e);
	        BrowserErrorDialog dialog = new BrowserErrorDialog(
		    Display.getDefault().getActiveShell(),
		    Messages.RepositoryMappingDirectionSite_8, e);
	        dialog.open();
		}
	}
	
	/**
	 * If the preference is off or the "Hospital" permission is missing, the count is reset to 0. A
	 * failed fetch keeps the previous count.
	 */
	public void refreshHospitalEntries() {
		boolean showHospitalCounts = Activator.getDefault()
		.getPreferenceStore().getBoolean("pref_show_hospital_count");
		if (showHospitalCounts && hasPermission("Hospital")) {
	        try {
	        	hospitalEntries = getCcfMasterClient().getHospitalEntryCount(getRepositoryMappingDirection());
			} catch (Exception e) {
				com.galroto.desktop.Activator.handleError(e);
			}
		} else {
			hospitalEntries = 0;
		}
	}

	/**
	 * True only when an active field mapping exists and its kind is MAPFORCE.
	 */
	public boolean usesGraphicalMapping() {
        FieldMapping fieldMapping = repositoryMappingDirection.getActiveFieldMapping();
		if (fieldMapping != null && fieldMapping.getKind().equals(FieldMappingKind.MAPFORCE)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Returns the first rule of the given type. It returns null when there is no active mapping,
	 * the rule list is null, or nothing matches.
	 */
	public FieldMappingRule getFieldMappingRule(FieldMappingRuleType fieldMappingRuleType) {
		FieldMappingRule fieldMappingRule = null;
        FieldMapping fieldMapping = repositoryMappingDirection.getActiveFieldMapping();
		if (fieldMapping != null) {
            List<FieldMappingRule> rules = fieldMapping.getRules();
            if (rules != null) {
                for (FieldMappingRule rule: rules) {
                	if (rule.getType().equals(fieldMappingRuleType)) {
                		fieldMappingRule = rule;
                		break;
                	}
                }
            }
        }
		return fieldMappingRule;
	}

	/**
	 * Colons become hyphens, so ids "a:1", "r", "b:2", "q" give "a-1+r+b-2+q"; getMFDFileName and
	 * getSourceRepositorySchemaFileName build the same string.
	 */
	public String getXslFileName() {
		String xslFileName = sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" + targetRepositoryId;
		return xslFileName.replaceAll(":", "-"); 
	}	
	
	/**
	 * Same as getXslFileName with a "Graphical+" prefix, for example "Graphical+a-1+r+b-2+q".
	 */
	public String getGraphicalXslFileName() {
		String xslFileName = "Graphical+" + sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" + targetRepositoryId;
		return xslFileName.replaceAll(":", "-"); 
	}	
	
	public String getMFDFileName() {
		String mfdFileName = sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" + targetRepositoryId;
		return mfdFileName.replaceAll(":", "-");
	}
	/**
	 * Target comes first here; ids "a:1", "r.x", "b", "q" give "MappingMapTob_q_a-1_r_x.xslt".
	 */
	public String getMFXslFilename() {
		String fileName = "MappingMapTo" + targetSystemId + "+" + targetRepositoryId + "+" +
		sourceSystemId + "+" + sourceRepositoryId;
		// spaces, plus signs, dots and square brackets become underscores
		fileName = fileName.replaceAll(":", "-").replaceAll("[\\ +\\.]", "_");
		fileName = fileName.replaceAll("\\[", "_");
		fileName = fileName.replaceAll("\\]", "_");

		fileName = fileName + ".xslt";
		return fileName;
	}
	
	/**
	 * For example, a REVERSE direction with a defect repository and a tracker repository gives
	 * "CreateInitialMFD-QCDefect-TFTrackerItem.xsl". A forward direction with neither gives
	 * "CreateInitialMFD-TFPlanningFolder-QCRequirement.xsl".
	 */
	public String getInitialMFDFileName() {
		StringBuffer initialMFDFileName = new StringBuffer(CREATE_INITIAL_MFD_FILE_PREFIX + CREATE_INITIAL_MFD_FILE_SEPARATOR);
		// The order of the two parts follows the source and target order chosen in the
		// constructor: the participant part comes first in REVERSE, the TeamForge part first
		// otherwise.
		if (repositoryMappingDirection.getDirection().equals(Directions.REVERSE)) {
			if (QualityCenterCcfParticipant.isDefectRepository(repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId())) {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_QC_DEFECT);
			} else {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_QC_REQUIREMENT);
			}
			initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_SEPARATOR);
			if (TFLayoutExtractor.isTrackerRepository(repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId())) {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_TF_TRACKER_ITEM);
			} else {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_TF_PF);
			}
		} else {
			if (TFLayoutExtractor.isTrackerRepository(repositoryMappingDirection.getRepositoryMapping().getTeamForgeRepositoryId())) {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_TF_TRACKER_ITEM);
			} else {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_TF_PF);
			}
			initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_SEPARATOR);
			if (QualityCenterCcfParticipant.isDefectRepository(repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId())) {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_QC_DEFECT);
			} else {
				initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_QC_REQUIREMENT);
			}
		}		
		initialMFDFileName.append(CREATE_INITIAL_MFD_FILE_SUFFIX);
		return initialMFDFileName.toString();
	}
	
	/**
	 * Keeps the source-first order behind the prefix; the target variant below swaps the two
	 * pairs.
	 */
	public String getGenericArtifactToSourceRepositorySchemaFileName() {
		String schemaFilename = "GenericArtifactFormatTo" + sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" + targetRepositoryId;
		return schemaFilename.replaceAll(":", "-");
	}
	
	public String getGenericArtifactToTargetRepositorySchemaFileName() {
		String schemaFilename = "GenericArtifactFormatTo" + targetSystemId + "+" + targetRepositoryId +"+" + sourceSystemId +"+" + sourceRepositoryId;
		return schemaFilename.replaceAll(":", "-");
	}
	
	/**
	 * The format suffix is appended after the four ids, for example
	 * "a-1+r+b-2+qToGenericArtifactFormat".
	 */
	public String getSourceRepositorySchemaToGenericArtifactFileName() {
		String schemaFilename = sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" +
		targetRepositoryId + "ToGenericArtifactFormat";
		return schemaFilename.replaceAll(":", "-");
	}
	
	/**
	 * Target pair first, then source pair, then the format suffix.
	 */
	public String getTargetRepositorySchemaToGenericArtifactFileName() {
		String schemaFilename = targetSystemId + "+" + targetRepositoryId +"+" + sourceSystemId + "+" + sourceRepositoryId + "ToGenericArtifactFormat";
		return schemaFilename.replaceAll(":", "-");
	}
	
	public String  getSourceRepositorySchemaFileName() {
		String schemaFilename = sourceSystemId + "+" + sourceRepositoryId + "+" + targetSystemId + "+" + targetRepositoryId;
		return schemaFilename.replaceAll(":", "-");
	}
	
	/**
	 * Same ids as getSourceRepositorySchemaFileName with the target pair first.
	 */
	public String  getTargetRepositorySchemaFileName() {
		String schemaFilename = targetSystemId + "+" + targetRepositoryId +"+" + sourceSystemId + "+" + sourceRepositoryId;
		return schemaFilename.replaceAll(":", "-");
	}
	
	/**
	 * fileName is the temp-file prefix, so the real name gets generated characters between it and
	 * suffix. Only IOException is caught: it is reported and null is returned. The file is removed
	 * when the JVM exits.
	 */
	public File getMappingFile(String fileName, String suffix) {
		File file = null;
		try {
			file = File.createTempFile(fileName, suffix);
			file.deleteOnExit();
		} catch (IOException ex) {
			com.galroto.desktop.Activator.handleError(ex);
		}
		return file;
	}
	
	/**
	 * Any two RepositoryMappingDirectionSite objects, subclasses included, are equal when their
	 * directions have the same id. Other objects fall back to the inherited equals.
	 */
	public boolean equals(Object obj) {
		if (obj instanceof RepositoryMappingDirectionSite) {
			if (((RepositoryMappingDirectionSite)obj).getRepositoryMappingDirection().getId() == repositoryMappingDirection.getId()) {
				return true;
			}
			return false;
		}
		return super.equals(obj);
	}
	
	/**
	 * The hash of the simple class name joined with the id, for example
	 * "RepositoryMappingDirectionSite42".
	 */
	public int hashCode() {
		return (this.getClass().getSimpleName() + repositoryMappingDirection.getId()).hashCode();
	}
	
	/**
	 * Exact, case-sensitive match against the four descriptions. Any other text returns null, and
	 * a null description throws.
	 */
	public static ConflictResolutionPolicy getConflictResolutionByDescription(String description) {
		if (description.equals(CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_IGNORE)) {
			return ConflictResolutionPolicy.alwaysIgnore;
		} else if (description.equals(CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE)) {
			return ConflictResolutionPolicy.alwaysOverride;
		} else if (description.equals(CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE_AND_IGNORE_LOCKS)) {
			return ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks;
		} else if (description.equals(CONFLICT_RESOLUTION_DESCRIPTION_QUARANTINE_ARTIFACT)) {
			return ConflictResolutionPolicy.quarantineArtifact;
		}
		return null;
	}

	/**
	 * Compares the code with each policy's toString; an unknown code returns null.
	 */
	public static String getConflictResolutionDescription(String code) {
		if (code.equals(ConflictResolutionPolicy.alwaysIgnore.toString())) {
			return CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_IGNORE;
		} else if (code.equals(ConflictResolutionPolicy.alwaysOverride.toString())) {
			return CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE;
		} else if (code.equals(ConflictResolutionPolicy.alwaysOverrideAndIgnoreLocks.toString())) {
			return CONFLICT_RESOLUTION_DESCRIPTION_ALWAYS_OVERRIDE_AND_IGNORE_LOCKS;
		} else if (code.equals(ConflictResolutionPolicy.quarantineArtifact.toString())) {
			return CONFLICT_RESOLUTION_DESCRIPTION_QUARANTINE_ARTIFACT;
		}
		return null;
	}

	/**
	 * The four fixed properties come first, then one per config name, which serves as both the id
	 * and the label.
	 */
	public void setDescriptors() {
		customDescriptors = new ArrayList<PropertyDescriptor>();
		PropertyDescriptor pd;
		pd = new PropertyDescriptor(P_ID_SOURCE_LAST_MODIFICATION_TIME,P_SOURCE_LAST_MODIFICATION_TIME);		  
		customDescriptors.add(pd);
		
		pd = new PropertyDescriptor(P_ID_SOURCE_LAST_ARTIFACT_VERSION,P_SOURCE_LAST_ARTIFACT_VERSION);		  
		customDescriptors.add(pd);
		
		pd = new PropertyDescriptor(P_ID_SOURCE_LAST_ARTIFACT_ID,P_SOURCE_LAST_ARTIFACT_ID);		  
		customDescriptors.add(pd);
		
		pd = new PropertyDescriptor(P_ID_CONFLICT_RESOLUTION_PRIORITY,P_CONFLICT_RESOLUTION_PRIORITY);		  
		customDescriptors.add(pd);
	
		for(String configName: repositoryMappingDirection.getRepositoryMappingDirectionConfigNames()) {
			pd = new PropertyDescriptor(configName,configName);		  
			customDescriptors.add(pd);
		}		
    }

	public IPropertyDescriptor[] getPropertyDescriptors() {
		return customDescriptors.toArray(new IPropertyDescriptor[customDescriptors.size()]);
	}

	/**
	 * Fixed ids are read from the direction; the existing comment below covers every other key.
	 */
	public Object getPropertyValue(Object propKey) {
		
		String propertyValue = null;
		
		// When there is no modification date, its error text is shown instead; when both are
		// absent the value ends up empty.
		if (P_ID_SOURCE_LAST_MODIFICATION_TIME.equals(propKey)) {
			if (repositoryMappingDirection.getLastSourceArtifactModificationDate() != null) {
				propertyValue = repositoryMappingDirection.getLastSourceArtifactModificationDate().toString();
			} else if (repositoryMappingDirection.getLastSourceArtifactModificationDateError() != null) {
				propertyValue = repositoryMappingDirection.getLastSourceArtifactModificationDateError();
			}
		} else if (P_ID_SOURCE_LAST_ARTIFACT_VERSION.equals(propKey)) {
			propertyValue = repositoryMappingDirection.getLastSourceArtifactVersion();
		} else if (P_ID_SOURCE_LAST_ARTIFACT_ID.equals(propKey)) {
			propertyValue = repositoryMappingDirection.getLastSourceArtifactId();
		} else if (P_ID_CONFLICT_RESOLUTION_PRIORITY.equals(propKey)) {
			// The raw policy code is shown, not the description from
			// getConflictResolutionDescription.
			propertyValue = repositoryMappingDirection.getConflictResolutionPolicy().toString();
		} else {
			// any other key is a repository mapping direction config name
			propertyValue = repositoryMappingDirection.getRepositoryMappingDirectionConfigValue(propKey.toString());
		}
		
		// Null becomes an empty string, so every property yields a non-null string.
		if (propertyValue==null){
			propertyValue = "";
		}
		return propertyValue;
	}
}
