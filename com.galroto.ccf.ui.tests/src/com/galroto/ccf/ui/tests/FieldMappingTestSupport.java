package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.child;
import static com.galroto.ccf.ui.tests.SiteTestSupport.directionSite;
import static com.galroto.ccf.ui.tests.SiteTestSupport.fieldMapping;
import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.SiteTestSupport.runningDirection;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.ExternalApp;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.api.model.Participant;
import com.galroto.ccf.api.model.RepositoryMapping;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Arrays;
import java.util.List;

import org.eclipse.ui.PlatformUI;

/**
 * Master data of the field mapping tests: a master with one landscape, one
 * repository mapping with both directions and, on the forward direction, the mapping-rules field
 * mapping "Rules" (layouts, summary to title, status to state through the value map "StatusMap");
 * and the site tree over it. Answers dialogs as {@link UiTestSupport}.
 */
class FieldMappingTestSupport extends UiTestSupport {

    final String url = "http://field-mapping-test-" + System.nanoTime() + ".example/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
    final CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
    RepositoryMapping repositoryMapping;
    RepositoryMappingDirection forward;
    RepositoryMappingDirection reverse;
    FieldMapping rules;
    ExternalApp externalApp;
    RepositoryMappingSite repositoryMappingSite;

    /** Writes the master data and builds the site tree as the sites view does. */
    FieldMappingTestSupport() throws Exception {
        Participant teamForge = client.createParticipant(participant("tf", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        Participant participant = client.createParticipant(participant("qc", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        Landscape landscape = new Landscape();
        landscape.setName("Landscape"); //$NON-NLS-1$
        landscape.setTeamForge(teamForge);
        landscape.setParticipant(participant);
        landscape = client.createLandscape(landscape);
        externalApp = new ExternalApp();
        externalApp.setLandscape(landscape);
        externalApp.setLinkId("proj1001"); //$NON-NLS-1$
        externalApp.setProjectTitle("Project"); //$NON-NLS-1$
        externalApp = client.createExternalApp(externalApp);
        repositoryMapping = new RepositoryMapping();
        repositoryMapping.setExternalApp(externalApp);
        repositoryMapping.setTeamForgeRepositoryId("pf1001"); //$NON-NLS-1$
        repositoryMapping.setParticipantRepositoryId("qc-defects"); //$NON-NLS-1$
        repositoryMapping = client.createRepositoryMapping(repositoryMapping);
        forward = client.createRepositoryMappingDirection(runningDirection(repositoryMapping, Directions.FORWARD));
        reverse = client.createRepositoryMappingDirection(runningDirection(repositoryMapping, Directions.REVERSE));

        FieldMapping fieldMapping = fieldMapping("Rules", FieldMappingKind.MAPPING_RULES, //$NON-NLS-1$
                FieldMappingScope.REPOSITORY_MAPPING_DIRECTION, forward);
        fieldMapping.getRules().add(rule(FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT, null, null,
                layout("summary", "status", "Open", "Closed"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        fieldMapping.getRules().add(rule(FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT, null, null,
                layout("title", "state", "New", "Done"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
        fieldMapping.getRules().add(rule(FieldMappingRuleType.DIRECT_FIELD, "summary", "title", null)); //$NON-NLS-1$ //$NON-NLS-2$
        FieldMappingRule valueMapRule = rule(FieldMappingRuleType.DIRECT_VALUE_MAP, "status", "state", null); //$NON-NLS-1$ //$NON-NLS-2$
        valueMapRule.setValueMap("StatusMap"); //$NON-NLS-1$
        fieldMapping.getRules().add(valueMapRule);
        FieldMappingValueMap valueMap = new FieldMappingValueMap();
        valueMap.setName("StatusMap"); //$NON-NLS-1$
        valueMap.getEntries().add(entry("Open", "New")); //$NON-NLS-1$ //$NON-NLS-2$
        valueMap.getEntries().add(entry("Closed", "Done")); //$NON-NLS-1$ //$NON-NLS-2$
        fieldMapping.getValueMaps().add(valueMap);
        rules = client.createFieldMapping(fieldMapping);

        PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(GalroToSiteView.ID);
        CcfLandscapeSite landscapeSite = new CcfLandscapeSite();
        landscapeSite.setSiteUrl(url);
        repositoryMappingSite = new RepositoryMappingSite(repositoryMapping, landscapeSite, 0);
    }

    /** A layout with one text field and one field with two values. */
    static String layout(String textField, String valueField, String value1, String value2) throws Exception {
        GenericArtifact layout = new GenericArtifact("Defect"); //$NON-NLS-1$
        layout.addField(textField);
        layout.addField(valueField).getValues().addAll(Arrays.asList(value1, value2));
        return layout.toXml();
    }

    static FieldMappingRule rule(FieldMappingRuleType type, String source, String target, String xmlContent) {
        FieldMappingRule rule = new FieldMappingRule();
        rule.setType(type);
        rule.setSource(source);
        rule.setTarget(target);
        rule.setXmlContent(xmlContent);
        return rule;
    }

    private static FieldMappingValueMapEntry entry(String source, String target) {
        FieldMappingValueMapEntry entry = new FieldMappingValueMapEntry();
        entry.setSource(source);
        entry.setTarget(target);
        return entry;
    }

    /** The field mapping node of the given name below the forward direction node. */
    FieldMappingSite fieldMappingSite(String name) {
        return (FieldMappingSite) child(directionSite(repositoryMappingSite, Directions.FORWARD), name);
    }

    /** The stored field mapping of the given name on a direction, or null. */
    FieldMapping storedMapping(RepositoryMappingDirection direction, String name) throws Exception {
        for (FieldMapping fieldMapping : client.getFieldMappings(direction, false)) {
            if (fieldMapping.getName().equals(name)) {
                return fieldMapping;
            }
        }
        return null;
    }

    /** The first rule of a type, or null. */
    static FieldMappingRule ruleOf(List<FieldMappingRule> rules, FieldMappingRuleType type) {
        for (FieldMappingRule rule : rules) {
            if (rule.getType().equals(type)) {
                return rule;
            }
        }
        return null;
    }
}
