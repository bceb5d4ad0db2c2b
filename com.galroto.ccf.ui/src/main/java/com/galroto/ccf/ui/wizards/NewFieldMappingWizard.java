/*
 * Wizard that creates a field mapping for a repository mapping direction from a template the user
 * picks on a single main page. On construction it fetches landscape and external-app templates
 * from the CCF master client under a busy cursor, keeps those whose direction matches, and sorts
 * them into three arrays by kind: MapForce, custom XSLT and mapping rules. When the landscape
 * supports mapping rules but has none, it may first import a default set of them into the
 * landscape. performFinish builds the mapping either linked to the template or as a copy of its
 * rules, sends it to the server, refreshes the site and view, and reports any error recorded in
 * the exception field.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingExternalAppTemplate;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.desktop.Activator;
import com.galroto.desktop.views.GalroToSiteView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

public class NewFieldMappingWizard extends Wizard {

	private RepositoryMappingDirectionSite repositoryMappingDirectionSite;
	/**
	 * Filled once by getTemplates from the constructor and sorted there; an exception before the
	 * arrays are built leaves all three null.
	 */
	private IFieldMappingTemplate[] mapForceTemplates;
	private IFieldMappingTemplate[] customXsltTemplates;
	private IFieldMappingTemplate[] mappingRulesTemplates;

	private NewFieldMappingWizardMainPage mainPage;
	/**
	 * Set by createFieldMapping on failure and cleared at the start of each performFinish, so an
	 * earlier failure does not block a later attempt.
	 */
	private Exception exception;
	/**
	 * Cleared together with exception; when true, performFinish returns false and the wizard stays
	 * open.
	 */
	private boolean canceled;

	private static final String DIALOG_TITLE = Messages.NewFieldMappingWizard_0;

	/**
	 * Templates are loaded here, before addPages runs, so the getters already return the loaded
	 * arrays when the page is created.
	 */
	public NewFieldMappingWizard(RepositoryMappingDirectionSite repositoryMappingDirectionSite) {
		this.repositoryMappingDirectionSite = repositoryMappingDirectionSite;
		getTemplates();
	}

	public void addPages() {
		super.addPages();
		setWindowTitle(DIALOG_TITLE);
		mainPage = new NewFieldMappingWizardMainPage();
		addPage(mainPage);
	}
	
	/**
	 * Returning false keeps the wizard open so the user can retry after the error dialog.
	 */
	public boolean performFinish() {
		exception = null;
		canceled = false;
		IFieldMappingTemplate template = mainPage.getSelectedTemplate();
		createFieldMapping(template, mainPage.getLinkToTemplate());
		// The site and view are refreshed whether or not creation succeeded, and before any error
		// dialog opens.
		repositoryMappingDirectionSite.refresh();
		GalroToSiteView.getView().refresh(repositoryMappingDirectionSite);
		if (exception != null) {
			BrowserErrorDialog dialog = new BrowserErrorDialog(getShell(), Messages.NewFieldMappingWizard_1, exception);
			dialog.open();
		}
		if (canceled || exception != null) {
			return false;
		}
		return true;
	}
	
	/**
	 * Errors are reported through Activator.handleError and stored in exception rather than
	 * thrown, so performFinish can show them and decide its return value.
	 */
	private void createFieldMapping(IFieldMappingTemplate template, boolean linkToTemplate) {
		try {
			FieldMapping fieldMapping = new FieldMapping();
			fieldMapping.setKind(template.getKind());
			fieldMapping.setParent(repositoryMappingDirectionSite.getRepositoryMappingDirection());
			// A linked mapping takes the template's name and scope and has no rules or value maps
			// of its own; an unlinked one copies both from the template, takes the name typed on
			// the page, and is scoped to the repository mapping direction.
			if (linkToTemplate) {
				fieldMapping.setName(template.getName());
				// At most one of these two checks matches; for any other template type no scope is
				// set on this branch.
				if (template instanceof FieldMappingLandscapeTemplate) {
					fieldMapping.setScope(FieldMappingScope.LANDSCAPE);
				}
				if (template instanceof FieldMappingExternalAppTemplate) {
					fieldMapping.setScope(FieldMappingScope.EXTERNAL_APP);
				}
				fieldMapping.setRules(null);
				fieldMapping.setValueMaps(null);
			} else {
				
				fieldMapping.setName(mainPage.getName());
				fieldMapping.setScope(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION);
				fieldMapping.setRules(template.getRules());
				fieldMapping.setValueMaps(template.getValueMaps());
			}
			fieldMapping = repositoryMappingDirectionSite.getCcfMasterClient().createFieldMapping(fieldMapping);
		} catch (Exception e) {
			Activator.handleError(e);
			exception = e;
		}
	}
	
	public IFieldMappingTemplate[] getMapForceTemplates() {
		return mapForceTemplates;
	}
	
	public IFieldMappingTemplate[] getCustomXsltTemplates() {
		return customXsltTemplates;
	}
	
	public IFieldMappingTemplate[] getMappingRulesTemplates() {
		return mappingRulesTemplates;
	}
	
	public RepositoryMappingDirectionSite getRepositoryMappingDirectionSite() {
		return repositoryMappingDirectionSite;
	}
	
	/**
	 * BusyIndicator.showWhile runs the Runnable on the calling thread and returns only when it
	 * finishes, so the fields are set before the constructor returns.
	 */
	private void getTemplates() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {

			public void run() {
				try {
					// MapForce and custom XSLT templates are collected regardless; mapping-rules
					// templates are collected only when this flag is true.
					boolean supportsMappingRules = com.galroto.ccf.ui.Activator.supportsMappingRules(repositoryMappingDirectionSite.getLandscapeSite());
					List<IFieldMappingTemplate> mapforceTemplateList = new ArrayList<IFieldMappingTemplate>();
					List<IFieldMappingTemplate> customXsltList = new ArrayList<IFieldMappingTemplate>();
					List<IFieldMappingTemplate> mappingRulesList = new ArrayList<IFieldMappingTemplate>();
					// Landscape templates are kept only when their direction matches this site's
					// direction and includeTemplate accepts them.
					FieldMappingLandscapeTemplate[] landscapeTemplates = repositoryMappingDirectionSite.getCcfMasterClient().getFieldMappingLandscapeTemplates(false);
					// Whether the landscape has a built-in mapping-rules template, listed or not
					boolean defaultsImported = false;
					if (landscapeTemplates != null) {
						for (FieldMappingLandscapeTemplate landscapeTemplate : landscapeTemplates) {
							// This check runs before the direction and entity-type filters, so a
							// built-in mapping-rules template counts even when it is left out of
							// the list, and the defaults are not imported a second time.
							if (landscapeTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES) &&
									com.galroto.ccf.ui.Activator.BUILT_IN_TEMPLATE_LIST.contains(landscapeTemplate.getName())) {
								defaultsImported = true;
							}
							if (landscapeTemplate.getDirection().equals(repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection()) &&
									includeTemplate(landscapeTemplate)) {
								if (landscapeTemplate.getKind().equals(FieldMappingKind.MAPFORCE)) {
									mapforceTemplateList.add(landscapeTemplate);
								} else if (landscapeTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT)) {
									customXsltList.add(landscapeTemplate);
								} else if (supportsMappingRules && landscapeTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
									mappingRulesList.add(landscapeTemplate);
								}
							}
						}
					}
					// External-app templates are filtered by direction only; includeTemplate is
					// not applied to them.
					FieldMappingExternalAppTemplate[] externalAppTemplates = repositoryMappingDirectionSite.getCcfMasterClient().getFieldMappingExternalAppTemplates(
							repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp());
					if (externalAppTemplates != null) {
						for (FieldMappingExternalAppTemplate externalAppTemplate : externalAppTemplates) {
							if (externalAppTemplate.getDirection().equals(repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection())) {
								if (externalAppTemplate.getKind().equals(FieldMappingKind.MAPFORCE)) {
									mapforceTemplateList.add(externalAppTemplate);
								} else if (externalAppTemplate.getKind().equals(FieldMappingKind.CUSTOM_XSLT)) {
									customXsltList.add(externalAppTemplate);
								} else if (supportsMappingRules && externalAppTemplate.getKind().equals(FieldMappingKind.MAPPING_RULES)) {
									mappingRulesList.add(externalAppTemplate);
								}
							}
						}
					}
					// No mapping rule templates yet: import the default ones into the landscape,
					// unless it has them already and they were all filtered out
					if (supportsMappingRules && mappingRulesList.size() == 0 && !defaultsImported && repositoryMappingDirectionSite.hasPermission("Mapping Rule Templates") &&
							!repositoryMappingDirectionSite.getLandscapeSite().getLandscape().getParticipant().getSystemKind().equals("GENERIC")) {
						// A failure during the import is reported, but the arrays below are still
						// built from what was collected.
						try {
							File file = com.galroto.ccf.ui.Activator.getMappingRulesDefaultTemplatesFile();
							// The server parses the defaults file into templates, and each one is
							// created in the landscape. Only those matching this direction and
							// passing includeTemplate are offered now; the others are still
							// created in the landscape.
							IFieldMappingTemplate[] fieldMappingTemplates = repositoryMappingDirectionSite.getCcfMasterClient().getFieldMappingLandscapeTemplates(
									CcfMasterClient.readFile(file));
							for (IFieldMappingTemplate template : fieldMappingTemplates) {
								FieldMappingLandscapeTemplate importedTemplate = new FieldMappingLandscapeTemplate();
								importedTemplate.setParent(repositoryMappingDirectionSite.getLandscapeSite().getLandscape());
								importedTemplate.setDirection(template.getDirection());
								importedTemplate.setKind(template.getKind());
								importedTemplate.setName(template.getName());
								importedTemplate.setRules(template.getRules());
								importedTemplate.setValueMaps(template.getValueMaps());
								// The copy returned by the server replaces the local object, and
								// that copy is the one added to the list.
								importedTemplate = repositoryMappingDirectionSite.getCcfMasterClient().createFieldMappingLandscapeTemplate(importedTemplate);
								if (importedTemplate.getDirection().equals(repositoryMappingDirectionSite.getRepositoryMappingDirection().getDirection()) &&
										includeTemplate(importedTemplate)) {
									mappingRulesList.add(importedTemplate);
								}
							}
						} catch (Exception e) {
							Activator.handleError(e);
						}
					}
					// Each list becomes an array sorted with Arrays.sort, which needs the elements
					// to be mutually comparable.
					mapForceTemplates = new IFieldMappingTemplate[mapforceTemplateList.size()];
					mapforceTemplateList.toArray(mapForceTemplates);
					Arrays.sort(mapForceTemplates);
					customXsltTemplates = new IFieldMappingTemplate[customXsltList.size()];
					customXsltList.toArray(customXsltTemplates);
					Arrays.sort(customXsltTemplates);
					mappingRulesTemplates = new IFieldMappingTemplate[mappingRulesList.size()];
					mappingRulesList.toArray(mappingRulesTemplates);
					Arrays.sort(mappingRulesTemplates);
				} catch (Exception e) {
					Activator.handleError(e);
				}
			}
			
		});
		
	}
	
	/**
	 * Returns false only for a built-in template whose name names an entity type that differs from
	 * this repository mapping's type; any other template is accepted. If the participant lookup
	 * throws, the exception ends the caller's whole collection when it happens in the first loop,
	 * but only the import when it happens there.
	 */
	private boolean includeTemplate(IFieldMappingTemplate template) throws Exception {
		
		ICcfParticipant participant = com.galroto.ccf.ui.Activator.getCcfParticipantForType(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemKind());
		// The TeamForge side's entity type comes from the "TF" participant and the TeamForge
		// repository id. The other side's comes from the external app's system kind and the
		// participant repository id.
		ICcfParticipant teamForgeParticipant = com.galroto.ccf.ui.Activator.getCcfParticipantForType("TF");
		String teamForgeEntityType = teamForgeParticipant.getEntityType(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getTeamForgeRepositoryId());
		String participantEntityType = participant.getEntityType(repositoryMappingDirectionSite.getRepositoryMappingDirection().getRepositoryMapping().getParticipantRepositoryId());
		
		// Built-in templates only apply to repositories of the matching entity type
		if (com.galroto.ccf.ui.Activator.BUILT_IN_TEMPLATE_LIST.contains(template.getName())) {
			// These are substring tests, so one name can hit several markers, and each marker it
			// contains must agree with its entity type.
			if (template.getName().contains("TF Planning Folder") &&
					!teamForgeEntityType.equals("PlanningFolder")) {
				return false;
			}
			if (template.getName().contains("TF Tracker Item") &&
					!teamForgeEntityType.equals("TrackerItem")) {
				return false;
			}
			// Example: a built-in template whose name contains "QC Requirement" is dropped when
			// the participant repository's entity type is "Defect", because that type is not
			// "Req".
			if (template.getName().contains("QC Requirement") &&
					!participantEntityType.equals("Req")) {
				return false;
			}
			if (template.getName().contains("QC Defect") &&
					!participantEntityType.equals("Defect")) {
				return false;
			}
		}
		
		return true;
	}
	
}
