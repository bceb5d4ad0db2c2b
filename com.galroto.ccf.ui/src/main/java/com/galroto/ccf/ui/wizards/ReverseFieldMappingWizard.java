/*
 * Builds the reverse of an existing field mapping or field mapping template. Construction loads
 * the rules and value maps, clones them, swaps the input and output sides, and sorts and groups
 * the rules for the wizard pages. performFinish swaps the layout rule types and saves the selected
 * rules in one of two ways: as a new field mapping on the opposite repository mapping direction,
 * creating that direction if needed, or as a new external-app or landscape template with the
 * flipped direction. The exception field is shared by both phases: a loading failure leaves only
 * the main page with an error, and a save failure keeps the wizard open.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfXmlHelper;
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
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.api.model.IFieldMappingTemplate;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.AbstractCcfSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.fieldmapping.IValueProvider;
import com.galroto.desktop.Activator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ReverseFieldMappingWizard extends Wizard implements
		IValueProvider {

	/**
	 * The site the wizard was opened from. The casts in this class treat it as a FieldMappingSite
	 * or else as a FieldMappingTemplateSite.
	 */
	private AbstractCcfSite ccfSite;
	/**
	 * Template that a LANDSCAPE or EXTERNAL_APP scoped mapping refers to. getReferencedTemplate
	 * caches it here; it stays null for template sites and other scopes.
	 */
	private IFieldMappingTemplate referencedTemplate;
	/**
	 * Clones of the original rules, still in their original orientation, sorted by source then
	 * target after loading. Null when the field mapping is broken.
	 */
	private List<FieldMappingRule> fieldMappingRules;
	/**
	 * Cloned value maps whose entries are swapped during loading; performFinish sends this same
	 * list with the new mapping or template.
	 */
	private List<FieldMappingValueMap> fieldMappingValueMaps;
	/**
	 * Swapped value maps by name. A later map with a duplicate name replaces an earlier one.
	 */
	private Map<String, FieldMappingValueMap> valueMapMap = new HashMap<String, FieldMappingValueMap>();
	/**
	 * Cache from each original rule to its reversed copy, so getReverseFieldMapping builds a
	 * reverse rule once and repeated refreshCategories calls reuse it.
	 */
	private Map<FieldMappingRule, FieldMappingRule> reverseMappingMap = new HashMap<FieldMappingRule, FieldMappingRule>();
	/**
	 * Set when the template a template-scoped mapping refers to cannot be found. Rules and value
	 * maps then stay null, and no sorting or categorising happens.
	 */
	private boolean brokenFieldMapping;

	/**
	 * Failure from loading or from the latest finish attempt; addPages and performFinish both read
	 * it.
	 */
	private Exception exception;
	/**
	 * True while reverseDirection exists only locally. It is cleared once performFinish has
	 * created the direction on the server.
	 */
	private boolean createReverseDirection;
	private RepositoryMappingDirection reverseDirection;
	/**
	 * Names gathered during loading. Connector names are filled only for landscape template sites,
	 * and project names for field mapping sites and external-app template sites; the others stay
	 * null.
	 */
	private List<String> connectorTemplateNames;
	private List<String> projectTemplateNames;
	/**
	 * Names of the field mappings already on an existing reverse direction. Filled only for field
	 * mapping sites.
	 */
	private List<String> reverseMappingNames;

	/**
	 * Set by refreshCategories when a rule is a whole-document custom XSLT; nothing in this class
	 * resets it.
	 */
	private boolean replacement;

	/**
	 * Category lists rebuilt by refreshCategories. The constant and snippet lists hold original
	 * rules; the direct, value-map and conditional lists hold reversed copies.
	 */
	private List<FieldMappingRule> customSnippetMappings;
	private List<FieldMappingRule> constantFieldMappings;
	private List<FieldMappingRule> directFieldMappings;
	private List<FieldMappingRule> valueMapFieldMappings;
	private List<FieldMappingRule> conditionalFieldMappings;
	/**
	 * Layout rules captured as a side effect of cloneFieldMappingRules; if several rules share a
	 * type, the last clone wins.
	 */
	private FieldMappingRule sourceRepositoryLayoutRule;
	private FieldMappingRule targetRepositoryLayoutRule;
	/**
	 * Input lists come from the original target layout and output lists from the original source
	 * layout, because the sides are swapped.
	 */
	private List<String> inputTopLevelAttributes;
	private List<String> outputTopLevelAttributes;
	private List<String> inputFields;
	private List<String> outputFields;
	private Map<String, String[]> inputValuesMap;
	private Map<String, String[]> outputValuesMap;
	private Map<String, String> inputFieldFriendlyNameMap;
	private Map<String, String> outputFieldFriendlyNameMap;

	private ReverseFieldMappingWizardMainPage mainPage;
	private ReverseFieldMappingWizardFinishPage finishPage;

	/**
	 * Loading runs here, before addPages, so addPages can see a loading failure through exception.
	 */
	public ReverseFieldMappingWizard(AbstractCcfSite ccfSite) {
		this.ccfSite = ccfSite;
		getFieldMappings();
	}

	@Override
	public void addPages() {
		super.addPages();
		setWindowTitle("Reverse Field Mapping");

		mainPage = new ReverseFieldMappingWizardMainPage();
		addPage(mainPage);

		// The finish page is added only when loading succeeded, so a failed load leaves a wizard
		// with just the main page and an error message.
		if (exception != null) {
			mainPage.setErrorMessage(Messages.EditFieldMappingWizard_1);
		} else {
			finishPage = new ReverseFieldMappingWizardFinishPage();
			addPage(finishPage);
		}
	}

	@Override
	public boolean performFinish() {
		// Cleared so that a failure from loading or from an earlier attempt does not make this
		// attempt report failure.
		exception = null;
		// BusyIndicator.showWhile runs the runnable synchronously on the calling thread, so
		// exception is final by the time the check after it runs.
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				try {
					// The list returned by the main page is extended in place with the layout
					// rules below.
					List<FieldMappingRule> mappings = mainPage
							.getSelectedMappings();
					// Repository layout rules swap roles in the reverse direction, once: after a
					// failed attempt the source layout rule is already of the target type.
					boolean swapped = sourceRepositoryLayoutRule.getType().equals(
							FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT);
					// Only layout rules are appended here; every other rule comes from the main
					// page selection. On a first attempt, the original SOURCE_REPOSITORY_LAYOUT
					// rule becomes the target layout and the original target layout becomes the
					// source.
					for (FieldMappingRule fieldMappingRule : fieldMappingRules) {
						if (fieldMappingRule.getType().equals(
								FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT)
								|| fieldMappingRule.getType().equals(
										FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT)) {
							if (!swapped && fieldMappingRule.getType().equals(
									FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT)) {
								fieldMappingRule
										.setType(FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT);
							} else if (!swapped) {
								fieldMappingRule
										.setType(FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT);
							}
							mappings.add(fieldMappingRule);
						}
					}
					// The finish page chooses between a field mapping on the opposite direction
					// and a new template.
					if (finishPage.isCreateFieldMapping()) {
						FieldMapping fieldMapping = new FieldMapping();
						fieldMapping.setKind(FieldMappingKind.MAPPING_RULES);
						fieldMapping.setName(finishPage.getName());
						// The reverse direction is only prepared locally during loading. It is
						// created on the server here, and the returned object replaces the local
						// one so the new mapping's parent is the stored direction. It is created
						// once, so an attempt after a failed one reuses it.
						if (createReverseDirection) {
							reverseDirection = ccfSite.getCcfMasterClient()
									.createRepositoryMappingDirection(
											reverseDirection);
							createReverseDirection = false;
						}
						fieldMapping.setParent(reverseDirection);
						fieldMapping.setRules(mappings);
						fieldMapping.setScope(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION);
						fieldMapping.setValueMaps(fieldMappingValueMaps);
						// The returned mapping replaces the local one, so getParent below yields
						// the stored direction for activation.
						fieldMapping = ccfSite.getCcfMasterClient()
								.createFieldMapping(fieldMapping);
						// Activation is a separate server update of the direction, made only after
						// the mapping exists.
						if (finishPage.isActivateFieldMapping()) {
							RepositoryMappingDirection repositoryMappingDirection = fieldMapping
									.getParent();
							repositoryMappingDirection
									.setActiveFieldMapping(fieldMapping);
							ccfSite.getCcfMasterClient()
									.updateRepositoryMappingDirection(
											repositoryMappingDirection);
						}
						// Refreshes each sibling of this site's parent under the grandparent, such
						// as the other direction's node. If there is none, for instance when the
						// direction was just created, the grandparent itself is refreshed.
						boolean reverseRefreshed = false;
						IGalroToSite repositoryMappingSite = ccfSite
								.getParent().getParent();
						IGalroToSite[] sites = repositoryMappingSite
								.getChildren();
						for (IGalroToSite site : sites) {
							if (site != ccfSite.getParent()) {
								site.refresh();
								GalroToSiteView.getView().refresh(site);
								reverseRefreshed = true;
							}
						}
						if (!reverseRefreshed) {
							repositoryMappingSite.refresh();
							GalroToSiteView.getView().refresh(
									repositoryMappingSite);
						}
					} else {
						// Chooses the template kind and flips the direction: FORWARD becomes
						// REVERSE, and any other direction becomes FORWARD.
						Landscape landscape = null;
						ExternalApp externalApp = null;
						boolean createProjectTemplate;
						Directions directions;
						// A field mapping site always yields an external-app template, taken from
						// the repository mapping's external app.
						if (ccfSite instanceof FieldMappingSite) {
							createProjectTemplate = true;
							if (((FieldMappingSite) ccfSite).getFieldMapping()
									.getParent().getDirection().equals(
											Directions.FORWARD)) {
								directions = Directions.REVERSE;
							} else {
								directions = Directions.FORWARD;
							}
							externalApp = ((FieldMappingSite) ccfSite)
									.getFieldMapping().getParent()
									.getRepositoryMapping().getExternalApp();
							landscape = externalApp.getLandscape();
						} else {
							// A template site yields a template of the same kind as its own:
							// external-app or landscape.
							createProjectTemplate = ((FieldMappingTemplateSite) ccfSite)
									.getFieldMappingTemplate() instanceof FieldMappingExternalAppTemplate;
							if (createProjectTemplate) {
								FieldMappingExternalAppTemplate template = (FieldMappingExternalAppTemplate) ((FieldMappingTemplateSite) ccfSite)
										.getFieldMappingTemplate();
								externalApp = template.getParent();
								landscape = externalApp.getLandscape();
								if (template.getDirection().equals(
										Directions.FORWARD)) {
									directions = Directions.REVERSE;
								} else {
									directions = Directions.FORWARD;
								}
							} else {
								FieldMappingLandscapeTemplate template = (FieldMappingLandscapeTemplate) ((FieldMappingTemplateSite) ccfSite)
										.getFieldMappingTemplate();
								landscape = template.getParent();
								if (template.getDirection().equals(
										Directions.FORWARD)) {
									directions = Directions.REVERSE;
								} else {
									directions = Directions.FORWARD;
								}
							}
						}

						// Both template kinds get the flipped direction, the finish page name and
						// the same rules and swapped value maps; only the parent differs.
						if (createProjectTemplate) {
							FieldMappingExternalAppTemplate template = new FieldMappingExternalAppTemplate();
							template.setDirection(directions);
							template.setParent(externalApp);
							template.setKind(FieldMappingKind.MAPPING_RULES);
							template.setName(finishPage.getName());
							template.setRules(mappings);
							template.setValueMaps(fieldMappingValueMaps);
							ccfSite
									.getCcfMasterClient()
									.createFieldMappingExternalAppTemplate(
											template);
						} else {
							FieldMappingLandscapeTemplate template = new FieldMappingLandscapeTemplate();
							template.setDirection(directions);
							template.setKind(FieldMappingKind.MAPPING_RULES);
							template.setName(finishPage.getName());
							template.setParent(landscape);
							template.setRules(mappings);
							template.setValueMaps(fieldMappingValueMaps);
							ccfSite.getCcfMasterClient()
									.createFieldMappingLandscapeTemplate(
											template);
						}

						// Only template sites refresh their parent node here.
						if (ccfSite instanceof FieldMappingTemplateSite) {
							ccfSite.getParent().refresh();
							GalroToSiteView.getView().refresh(
									ccfSite.getParent());
						}
					}
				} catch (Exception e) {
					exception = e;
				}
			}
		});
		// The message goes on both pages so it shows whichever page is current. Returning false
		// keeps the wizard open for another attempt.
		if (exception != null) {
			Activator.handleError(exception);
			mainPage.setErrorMessage(exception.getMessage());
			finishPage.setErrorMessage(exception.getMessage());
		}
		if (exception == null) {
			return true;
		}
		return false;
	}

	public boolean needsProgressMonitor() {
		return true;
	}

	public AbstractCcfSite getCcfSite() {
		return ccfSite;
	}

	public boolean isBrokenFieldMapping() {
		return brokenFieldMapping;
	}

	public boolean isReplacement() {
		return replacement;
	}

	public List<FieldMappingRule> getCustomSnippetMappings() {
		return customSnippetMappings;
	}

	public List<FieldMappingRule> getConstantFieldMappings() {
		return constantFieldMappings;
	}

	public List<FieldMappingRule> getDirectFieldMappings() {
		return directFieldMappings;
	}

	public List<FieldMappingRule> getValueMapFieldMappings() {
		return valueMapFieldMappings;
	}

	public List<FieldMappingRule> getConditionalFieldMappings() {
		return conditionalFieldMappings;
	}

	/**
	 * Loads everything the pages need, synchronously under a busy cursor. Any exception is
	 * reported through Activator.handleError and stored in exception. The order matters: cloning
	 * captures the layout rules that the field-list calls read, and value maps are swapped before
	 * the rules are sorted and categorised.
	 */
	private void getFieldMappings() {
		BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
			@Override
			public void run() {
				try {
					FieldMapping fieldMapping = null;
					if (ccfSite instanceof FieldMappingSite) {
						FieldMappingSite fieldMappingSite = (FieldMappingSite) ccfSite;
						fieldMapping = fieldMappingSite.getFieldMapping();
						// A mapping scoped to a landscape or external app takes its rules from the
						// referenced template rather than from its own rule list.
						if (fieldMapping.getScope().equals(
								FieldMappingScope.LANDSCAPE)
								|| fieldMapping.getScope().equals(
										FieldMappingScope.EXTERNAL_APP)) {
							referencedTemplate = getReferencedTemplate();
							if (referencedTemplate != null) {
								fieldMappingRules = cloneFieldMappingRules(referencedTemplate
										.getRules());
								fieldMappingValueMaps = cloneFieldMappingValueMaps(referencedTemplate
										.getValueMaps());
							} else {
								brokenFieldMapping = true;
							}
						} else {
							fieldMappingRules = cloneFieldMappingRules(fieldMapping
									.getRules());
							fieldMappingValueMaps = cloneFieldMappingValueMaps(fieldMapping
									.getValueMaps());
						}
						// Looks up the opposite direction on the same repository mapping. Only the
						// first direction returned is used, and its mapping names are collected.
						reverseMappingNames = new ArrayList<String>();
						RepositoryMapping repositoryMapping = fieldMapping
								.getParent().getRepositoryMapping();
						Directions directions;
						if (fieldMapping.getParent().getDirection().equals(
								Directions.FORWARD)) {
							directions = Directions.REVERSE;
						} else {
							directions = Directions.FORWARD;
						}
						RepositoryMappingDirection[] repositoryMappingDirections = fieldMappingSite
								.getCcfMasterClient()
								.getRepositoryMappingDirections(
										repositoryMapping, directions, false);
						if (repositoryMappingDirections != null
								&& repositoryMappingDirections.length > 0) {
							reverseDirection = repositoryMappingDirections[0];
							FieldMapping[] reverseMappings = fieldMappingSite
									.getCcfMasterClient().getFieldMappings(
											reverseDirection, false);
							for (FieldMapping reverseMapping : reverseMappings) {
								reverseMappingNames.add(reverseMapping
										.getName());
							}
						} else {
							// No reverse direction yet; prepare one to be created on finish
							reverseDirection = new RepositoryMappingDirection();
							reverseDirection
									.setRepositoryMapping(repositoryMapping);
							reverseDirection.setDirection(directions);
							// The participant that supplies the initial artifact version depends
							// on the new direction. REVERSE uses the landscape participant's
							// system kind; FORWARD uses the fixed type string.
							ICcfParticipant sourceParticipant;
							if (reverseDirection.getDirection().equals(
									Directions.REVERSE)) {
								sourceParticipant = com.galroto.ccf.ui.Activator
										.getCcfParticipantForType(repositoryMapping
												.getExternalApp().getLandscape()
												.getParticipant()
												.getSystemKind());
							} else {
								sourceParticipant = com.galroto.ccf.ui.Activator
										.getCcfParticipantForType("TF");
							}
							// These starting markers are set only on the local object; nothing is
							// stored until performFinish creates the direction.
							reverseDirection
									.setLastSourceArtifactVersion(sourceParticipant
											.getNewRepositoryMappingVersion());
							reverseDirection.setLastSourceArtifactId("0");
							reverseDirection
									.setLastSourceArtifactModificationDate(Timestamp
											.valueOf("1999-01-01 00:00:00.0"));
							reverseDirection
							.setStatus(RepositoryMappingDirectionStatus.PAUSED);
							reverseDirection
									.setConflictResolutionPolicy(ConflictResolutionPolicy.alwaysOverride);
							createReverseDirection = true;
						}
						// For field mapping sites, project template names always come from the
						// mapping's own external app.
						projectTemplateNames = new ArrayList<String>();
						FieldMappingExternalAppTemplate[] projectTemplates =
							fieldMappingSite.getCcfMasterClient()
							.getFieldMappingExternalAppTemplates(fieldMappingSite.getFieldMapping().getParent()
									.getRepositoryMapping().getExternalApp(), false);
						for (FieldMappingExternalAppTemplate template: projectTemplates) {
							projectTemplateNames.add(template.getName());
						}
					} else {
						FieldMappingTemplateSite templateSite = (FieldMappingTemplateSite) ccfSite;
						fieldMappingRules = cloneFieldMappingRules(templateSite
								.getFieldMappingTemplate().getRules());
						fieldMappingValueMaps = cloneFieldMappingValueMaps(templateSite
								.getFieldMappingTemplate().getValueMaps());
						// The template type decides which name list is filled: landscape templates
						// list every landscape template, and external-app templates list their
						// parent app's templates.
						if (templateSite.getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate) {
							connectorTemplateNames = new ArrayList<String>();
							FieldMappingLandscapeTemplate[] connectorTemplates = templateSite.getCcfMasterClient().getFieldMappingLandscapeTemplates(false);
							for (FieldMappingLandscapeTemplate template: connectorTemplates) {
								connectorTemplateNames.add(template.getName());
							}
						} else {
							projectTemplateNames = new ArrayList<String>();
							FieldMappingExternalAppTemplate[] projectTemplates =
								templateSite.getCcfMasterClient()
								.getFieldMappingExternalAppTemplates(((FieldMappingExternalAppTemplate)templateSite.getFieldMappingTemplate()).getParent(), false);
							for (FieldMappingExternalAppTemplate template: projectTemplates) {
								projectTemplateNames.add(template.getName());
							}
						}
					}
					// Input and output sides are swapped relative to the original mapping
					if (fieldMappingRules != null) {
						// Skipped when the mapping is broken, because the rules are then null.
						// Both layout rules are required; a missing one makes getFieldValuesMap
						// throw and the load fail.
						inputValuesMap = getFieldValuesMap(targetRepositoryLayoutRule);
						outputValuesMap = getFieldValuesMap(sourceRepositoryLayoutRule);
						inputTopLevelAttributes = getTopLevelAttributes(targetRepositoryLayoutRule);
						outputTopLevelAttributes = getTopLevelAttributes(sourceRepositoryLayoutRule);
						inputFields = getFields(targetRepositoryLayoutRule);
						outputFields = getFields(sourceRepositoryLayoutRule);
					}
					if (fieldMappingValueMaps != null) {
						for (FieldMappingValueMap valueMap : fieldMappingValueMaps) {
							// Id and version are zeroed on these clones before they go out with
							// the new mapping or template.
							valueMapMap.put(valueMap.getName(), valueMap);
							valueMap.setId(0L);
							valueMap.setVersion(0L);
							List<FieldMappingValueMapEntry> entries = valueMap
									.getEntries();
							String defaultValue = null;
							// The default is captured before the loop, so a default rewritten
							// inside the loop is not compared again.
							if (valueMap.hasDefault()
									&& valueMap.getDefaultValue() != null) {
								defaultValue = valueMap.getDefaultValue();
							}
							// Swap source and target of each entry, remapping the default value
							for (FieldMappingValueMapEntry entry : entries) {
								// Example: entries A→X and B→Y with default X become X→A and Y→B,
								// and the default becomes A.
								String source = entry.getSource();
								String target = entry.getTarget();
								entry.setSource(target);
								entry.setTarget(source);
								if (target.equals(defaultValue)) {
									valueMap.setDefaultValue(source);
								}
							}
						}
					}
					// Rules are sorted case-insensitively by source, then by target, with a null
					// treated as an empty string. A rule with a null source therefore sorts before
					// a rule with source "a", because "" < "A".
					if (!brokenFieldMapping) {
						Collections.sort(fieldMappingRules,
								new Comparator<FieldMappingRule>() {
									@Override
									public int compare(FieldMappingRule o1,
											FieldMappingRule o2) {
										String source1;
										String source2;
										if (o1.getSource() == null) {
											source1 = "";
										} else {
											source1 = o1.getSource()
													.toUpperCase();
										}
										if (o2.getSource() == null) {
											source2 = "";
										} else {
											source2 = o2.getSource()
													.toUpperCase();
										}
										if (!source1.equals(source2)) {
											return source1.compareTo(source2);
										}
										String target1;
										String target2;
										if (o1.getTarget() == null) {
											target1 = "";
										} else {
											target1 = o1.getTarget()
													.toUpperCase();
										}
										if (o2.getTarget() == null) {
											target2 = "";
										} else {
											target2 = o2.getTarget()
													.toUpperCase();
										}
										return target1.compareTo(target2);
									}
								});
						// Categorising must follow sorting so each category list keeps the sorted
						// order.
						refreshCategories();
					}
				} catch (Exception e) {
					Activator.handleError(e);
					exception = e;
				}
			}
		});
	}

	/**
	 * Builds new map and entry objects, so the entry swap during loading changes only these copies
	 * and not the site's objects. Id and version are not copied.
	 */
	private List<FieldMappingValueMap> cloneFieldMappingValueMaps(
			List<FieldMappingValueMap> valueMaps) {
		List<FieldMappingValueMap> clonedValueMaps = new ArrayList<FieldMappingValueMap>();
		for (FieldMappingValueMap valueMap : valueMaps) {
			FieldMappingValueMap clonedValueMap = new FieldMappingValueMap();
			clonedValueMap.setDefaultValue(valueMap.getDefaultValue());
			clonedValueMap.setHasDefault(valueMap.hasDefault());
			clonedValueMap.setName(valueMap.getName());
			List<FieldMappingValueMapEntry> entries = valueMap.getEntries();
			List<FieldMappingValueMapEntry> clonedEntries = new ArrayList<FieldMappingValueMapEntry>();
			for (FieldMappingValueMapEntry entry : entries) {
				FieldMappingValueMapEntry clonedEntry = new FieldMappingValueMapEntry();
				clonedEntry.setSource(entry.getSource());
				clonedEntry.setTarget(entry.getTarget());
				clonedEntries.add(clonedEntry);
			}
			clonedValueMap.setEntries(clonedEntries);
			clonedValueMaps.add(clonedValueMap);
		}
		return clonedValueMaps;
	}

	/**
	 * Copies each rule into a new object, leaving out id and version. As a side effect, it records
	 * the layout rules in sourceRepositoryLayoutRule and targetRepositoryLayoutRule, which must be
	 * set before the field-list calls in getFieldMappings.
	 */
	private List<FieldMappingRule> cloneFieldMappingRules(
			List<FieldMappingRule> rules) {
		List<FieldMappingRule> clonedRules = new ArrayList<FieldMappingRule>();
		for (FieldMappingRule rule : rules) {
			FieldMappingRule clonedRule = new FieldMappingRule();
			clonedRule.setCondition(rule.getCondition());
			clonedRule.setDescription(rule.getDescription());
			clonedRule.setName(rule.getName());
			clonedRule.setSource(rule.getSource());
			clonedRule.setSourceIsTopLevelAttribute(rule
					.getSourceIsTopLevelAttribute());
			clonedRule.setTarget(rule.getTarget());
			clonedRule.setTargetIsTopLevelAttribute(rule
					.getTargetIsTopLevelAttribute());
			clonedRule.setType(rule.getType());
			clonedRule.setValueMap(rule.getValueMap());
			clonedRule.setXmlContent(rule.getXmlContent());
			clonedRules.add(clonedRule);
			if (clonedRule.getType().equals(
					FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT)) {
				sourceRepositoryLayoutRule = clonedRule;
			} else if (clonedRule.getType().equals(
					FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT)) {
				targetRepositoryLayoutRule = clonedRule;
			}
		}
		return clonedRules;
	}

	/**
	 * Returns the cached reverse of a rule, building it on first use. The reverse swaps source and
	 * target together with their top-level flags and keeps the type, condition, XML and value map
	 * name. Example: source "A", target "B" with the target flagged top-level becomes source "B",
	 * flagged top-level, and target "A".
	 */
	private FieldMappingRule getReverseFieldMapping(FieldMappingRule fieldMapping) {
		FieldMappingRule reverseFieldMapping = reverseMappingMap
				.get(fieldMapping);
		if (reverseFieldMapping == null) {
			reverseFieldMapping = new FieldMappingRule();
			reverseFieldMapping.setCondition(fieldMapping.getCondition());
			reverseFieldMapping.setDescription(fieldMapping.getDescription());
			reverseFieldMapping.setName(fieldMapping.getName());
			reverseFieldMapping.setSource(fieldMapping.getTarget());
			reverseFieldMapping.setSourceIsTopLevelAttribute(fieldMapping
					.getTargetIsTopLevelAttribute());
			reverseFieldMapping.setTarget(fieldMapping.getSource());
			reverseFieldMapping.setTargetIsTopLevelAttribute(fieldMapping
					.getSourceIsTopLevelAttribute());
			reverseFieldMapping.setType(fieldMapping.getType());
			reverseFieldMapping.setXmlContent(fieldMapping.getXmlContent());
			reverseFieldMapping.setValueMap(fieldMapping.getValueMap());
			reverseMappingMap.put(fieldMapping, reverseFieldMapping);
		}
		return reverseFieldMapping;
	}

	private Map<String, String[]> getFieldValuesMap(
			FieldMappingRule repositoryLayoutRule) throws SAXException,
			IOException, ParserConfigurationException {
		// Maps each field's name to the values listed in its text. The name is
		// alternativeFieldName when that is non-empty, otherwise fieldName. Fields without a
		// "Values: [ " list are left out, so a lookup for them returns null.
		Map<String, String[]> fieldValuesMap = new HashMap<String, String[]>();
		final Document doc = CcfXmlHelper.createDocument(repositoryLayoutRule
				.getXmlContent());
		final NodeList fields = doc.getElementsByTagName("field");
		for (int i = 0; i < fields.getLength(); i++) {
			final Element field = (Element) fields.item(i);
			String name = field.getAttribute("alternativeFieldName");
			if (name == null || name.length() == 0) {
				name = field.getAttribute("fieldName");
			}
			String[] values = getValues(field);
			if (values != null) {
				fieldValuesMap.put(name, values);
			}
		}
		return fieldValuesMap;
	}

	/**
	 * Lists the attribute names of the first artifact element in the layout XML, skipping xmlns
	 * declarations and xsi: attributes. A parse failure yields an empty list instead of an
	 * exception.
	 */
	private List<String> getTopLevelAttributes(FieldMappingRule repositoryLayoutRule) {
		Document doc;
		try {
			doc = CcfXmlHelper.createDocument(repositoryLayoutRule
				.getXmlContent());
		} catch (Exception e) {
			return new ArrayList<String>();
		}
		final NodeList artifacts = doc.getElementsByTagName("artifact");
		final Element artifact = (Element) artifacts.item(0);
		NamedNodeMap attributes = artifact.getAttributes();
		List<String> topLevelAttributes = new ArrayList<String>();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node node = attributes.item(i);
			if (!node.getNodeName().startsWith("xmlns")
					&& !node.getNodeName().startsWith("xsi:")) {
				topLevelAttributes.add(node.getNodeName());
			}
		}
		return topLevelAttributes;
	}

	/**
	 * In the reverse mapping the source side is the input side, taken from the original target
	 * layout. Names without a distinct friendly name come back unchanged.
	 */
	public String getSourceFriendlyName(String name) {
		String friendlyName = inputFieldFriendlyNameMap.get(name);
		if (friendlyName == null) {
			friendlyName = name;
		}
		return friendlyName;
	}

	/**
	 * The target side is the output side, taken from the original source layout; unknown names
	 * come back unchanged.
	 */
	public String getTargetFriendlyName(String name) {
		String friendlyName = outputFieldFriendlyNameMap.get(name);
		if (friendlyName == null) {
			friendlyName = name;
		}
		return friendlyName;
	}

	/**
	 * Lists field names in document order and rebuilds the friendly-name map for the matching
	 * side. The side is chosen by identity with sourceRepositoryLayoutRule: that rule fills the
	 * output map, and any other rule fills the input map.
	 */
	private List<String> getFields(FieldMappingRule repositoryLayoutRule) throws Exception {
		if (repositoryLayoutRule == sourceRepositoryLayoutRule) {
			outputFieldFriendlyNameMap = new HashMap<String, String>();
		} else {
			inputFieldFriendlyNameMap = new HashMap<String, String>();
		}
		final Document doc = CcfXmlHelper.createDocument(repositoryLayoutRule.getXmlContent());
		final NodeList fields = doc.getElementsByTagName("field");
		List<String> fieldList = new ArrayList<String>();
		for (int i = 0; i < fields.getLength(); i++) {
			final Element field = (Element) fields.item(i);
			String name = field.getAttribute("alternativeFieldName");
			if (name == null || name.length() == 0) {
				name = field.getAttribute("fieldName");
			}
			// The friendly name is the field body up to the last "(", minus the preceding space
			String friendlyName = null;
			// Example: body "Summary (summary)" has its last "(" at index 8, so substring(0, 7)
			// yields "Summary".
			String fieldBody = field.getTextContent();
			if (fieldBody != null && fieldBody.length() > 0) {
				int index = fieldBody.lastIndexOf("(");
				if (index == -1) {
					friendlyName = fieldBody;
				} else {
					friendlyName = fieldBody.substring(0, index-1);
				}
			}
			// Every field is listed, but a friendly name is stored only when it differs from the
			// field name, so the lookups above fall back to the name.
			fieldList.add(name);
			if (friendlyName != null && !name.equals(friendlyName)) {
				if (repositoryLayoutRule == sourceRepositoryLayoutRule) {
					outputFieldFriendlyNameMap.put(name, friendlyName);
				} else {
					inputFieldFriendlyNameMap.put(name, friendlyName);
				}
			}
		}
		return fieldList;
	}

	// Parses a "Values: [ a, 'b', ... ]" list from the field text, stripping surrounding quotes
	private String[] getValues(Element field) {
		// Returns null when the text has no values list, which getFieldValuesMap uses to skip the
		// field.
		String[] values = null;
		String fieldContent = field.getTextContent();
		// The 10 skipped characters are the length of "Values: [ ". The list ends at the first "
		// ]" in the text; an empty list, "Values: [ ]", ends before them and has no values.
		int index = fieldContent.indexOf("Values: [ ");
		if (index != -1) {
			String valuesContent = fieldContent.substring(index + 10,
					Math.max(index + 10, fieldContent.indexOf(" ]")));
			// Example: text "Values: [ a, 'b' ]" yields "a, 'b'", which becomes "a,'b'" and splits
			// into "a" and "'b'". "'b'" loses its first quote to become "b'", then substring(0, 1)
			// gives "b".
			String[] valueArray = valuesContent.length() == 0 ? new String[0]
					: valuesContent.replaceAll(", ", ",").split("\\,");
			values = new String[valueArray.length];
			for (int j = 0; j < valueArray.length; j++) {
				if (valueArray[j].startsWith("'") && valueArray[j].endsWith("'")) {
					values[j] = valueArray[j].replaceFirst("'", "").substring(0,
							valueArray[j].length() - 2);
				} else {
					values[j] = valueArray[j];
				}
			}
			return values;
		} else {
			return values;
		}
	}

	/**
	 * Backed by the map built from the original target layout; returns null for fields without a
	 * values list.
	 */
	@Override
	public String[] getInputValues(String fieldName) {
		return inputValuesMap.get(fieldName);
	}

	/**
	 * Backed by the map built from the original source layout; returns null for fields without a
	 * values list.
	 */
	@Override
	public String[] getOutputValues(String fieldName) {
		return outputValuesMap.get(fieldName);
	}

	/**
	 * Precondition: the site is a FieldMappingSite. getFieldMappings calls this only for LANDSCAPE
	 * or EXTERNAL_APP scopes, so one of the two lookups runs. A template matches when its name,
	 * kind and direction all equal the mapping's; the first match is cached, and null is returned
	 * when none matches.
	 */
	public IFieldMappingTemplate getReferencedTemplate() throws Exception {
		if (referencedTemplate == null) {
			FieldMappingSite fieldMappingSite = (FieldMappingSite) ccfSite;
			IFieldMappingTemplate[] fieldMappingTemplates = null;
			if (fieldMappingSite.getFieldMapping().getScope().equals(
					FieldMappingScope.LANDSCAPE)) {
				fieldMappingTemplates = fieldMappingSite.getCcfMasterClient()
						.getFieldMappingLandscapeTemplates(false);
			} else if (fieldMappingSite.getFieldMapping().getScope().equals(
					FieldMappingScope.EXTERNAL_APP)) {
				fieldMappingTemplates = fieldMappingSite.getCcfMasterClient()
						.getFieldMappingExternalAppTemplates(fieldMappingSite.getFieldMapping().getParent()
						.getRepositoryMapping().getExternalApp(), false);
			}
			for (IFieldMappingTemplate fieldMappingTemplate : fieldMappingTemplates) {
				if (fieldMappingTemplate.getName().equals(
						fieldMappingSite.getFieldMapping().getName())
						&& fieldMappingTemplate.getKind().equals(
								fieldMappingSite.getFieldMapping().getKind())
						&& fieldMappingTemplate
								.getDirection()
								.equals(
										fieldMappingSite.getFieldMapping()
												.getParent().getDirection())) {
					referencedTemplate = fieldMappingTemplate;
					break;
				}
			}
		}
		return referencedTemplate;
	}

	public List<FieldMappingValueMap> getFieldMappingValueMaps() {
		return fieldMappingValueMaps;
	}

	/**
	 * Returns the input fields followed by the input top-level attributes, keeping any duplicates;
	 * both lists must already be loaded.
	 */
	public String[] getInputFieldsIncludingTopLevelAttributes() {
		List<String> allFields = new ArrayList<String>();
		for (String field : inputFields) {
			allFields.add(field);
		}
		for (String field : inputTopLevelAttributes) {
			allFields.add(field);
		}
		String[] allFieldsArray = new String[allFields.size()];
		allFields.toArray(allFieldsArray);
		return allFieldsArray;
	}

	/**
	 * Returns the output fields followed by the output top-level attributes, keeping any
	 * duplicates.
	 */
	public String[] getOutputFieldsIncludingTopLevelAttributes() {
		List<String> allFields = new ArrayList<String>();
		for (String field : outputFields) {
			allFields.add(field);
		}
		for (String field : outputTopLevelAttributes) {
			allFields.add(field);
		}
		String[] allFieldsArray = new String[allFields.size()];
		allFields.toArray(allFieldsArray);
		return allFieldsArray;
	}

	public List<String> getInputFields() {
		return inputFields;
	}

	public List<String> getOutputFields() {
		return outputFields;
	}

	public List<String> getInputTopLevelAttributes() {
		return inputTopLevelAttributes;
	}

	public List<String> getOutputTopLevelAttributes() {
		return outputTopLevelAttributes;
	}

	/**
	 * Looks up a value map whose entries are already swapped; returns null for unknown names.
	 */
	public FieldMappingValueMap getValueMap(String name) {
		return valueMapMap.get(name);
	}

	public List<String> getConnectorTemplateNames() {
		return connectorTemplateNames;
	}

	public List<String> getProjectTemplateNames() {
		return projectTemplateNames;
	}

	public List<String> getReverseMappingNames() {
		return reverseMappingNames;
	}

	/**
	 * Rebuilds the five category lists from the sorted rules. Each rule is classified by its
	 * reversed copy's type, which equals the original type. A whole-document custom XSLT rule sets
	 * replacement and stops the loop, so rules after it land in no list. Layout rules and any
	 * other types match no branch and are left out.
	 */
	public void refreshCategories() {
		customSnippetMappings = new ArrayList<FieldMappingRule>();
		constantFieldMappings = new ArrayList<FieldMappingRule>();
		directFieldMappings = new ArrayList<FieldMappingRule>();
		valueMapFieldMappings = new ArrayList<FieldMappingRule>();
		conditionalFieldMappings = new ArrayList<FieldMappingRule>();
		for (FieldMappingRule fieldMappingRule : fieldMappingRules) {
			FieldMappingRule reverseFieldMapping = getReverseFieldMapping(fieldMappingRule);
			FieldMappingRuleType type = reverseFieldMapping.getType();
			if (type.equals(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT)) {
				replacement = true;
				break;
			} else if (type.equals(FieldMappingRuleType.DIRECT_CONSTANT)
					|| type.equals(FieldMappingRuleType.CONDITIONAL_CONSTANT)) {
				constantFieldMappings.add(fieldMappingRule);
			} else if (type.equals(FieldMappingRuleType.CUSTOM_XSLT_SNIPPET)) {
				customSnippetMappings.add(fieldMappingRule);
			} else if (type.equals(FieldMappingRuleType.DIRECT_FIELD)) {
				directFieldMappings.add(getReverseFieldMapping(fieldMappingRule));
			} else if (type.equals(FieldMappingRuleType.DIRECT_VALUE_MAP)) {
				valueMapFieldMappings.add(getReverseFieldMapping(fieldMappingRule));
			} else if (type.equals(FieldMappingRuleType.CONDITIONAL_FIELD)
					|| type.equals(FieldMappingRuleType.CONDITIONAL_VALUE_MAP)) {
				conditionalFieldMappings.add(getReverseFieldMapping(fieldMappingRule));
			}
		}
	}
}
