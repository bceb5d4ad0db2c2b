package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.CcfEntity;
import com.galroto.ccf.api.model.Directions;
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
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.ICcfParticipant;
import com.galroto.ccf.ui.IXmlContentUpdateListener;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.ccf.ui.dialogs.BrowserErrorDialog;
import com.galroto.ccf.ui.fieldmapping.IFieldMappingWizard;
import com.galroto.ccf.ui.schemageneration.CCFSchemaAndXSLTFileGenerator;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;

/**
 * Edits a field mapping that is not a direction's own mapping-rules or custom XSLT mapping:
 * mappings linked to a landscape or project template, and MapForce mappings.
 * <p>
 * For a linked mapping the user edits either a local copy, which becomes a mapping of the
 * direction (replacing or renamed from a same-named one, and active when the linked mapping
 * was), or the shared template. For a MapForce mapping the wizard writes the schemas and XSLTs of
 * both repositories (from the layouts read anew from the repositories, or from the layouts stored
 * in the mapping), starts the program of preference {@code pref_mapforce_path} on the design file
 * {@link RepositoryMappingDirectionSite#getMFDFileName()}{@code .mfd} in the folder
 * {@code <state location>/mapforce}, waits for it to end, and stores the XSLT it generated there
 * as {@link RepositoryMappingDirectionSite#getMFXslFilename()} in the custom XSLT rule. A custom
 * XSLT mapping or template opens in the XSLT editor afterwards; a mapping-rules mapping is opened
 * in the field mapping editor by the caller.
 */
public class EditFieldMappingWizard extends Wizard implements IFieldMappingWizard {

    /** Extension of the MapForce design file. */
    public static final String MFD_EXTENSION = ".mfd"; //$NON-NLS-1$

    /** Sub-folder of the plug-in's state location holding the MapForce files. */
    public static final String MAPFORCE_FOLDER = "mapforce"; //$NON-NLS-1$

    private final FieldMappingSite fieldMappingSite;

    private IFieldMappingTemplate referencedTemplate;

    private boolean brokenFieldMapping;

    private FieldMapping[] existingRmdMappings = new FieldMapping[0];

    private Exception loadException;

    private EditFieldMappingWizardMainPage mainPage;

    private volatile Process mapForceProcess;

    /**
     * Loads the template a linked mapping refers to and the mappings of its direction.
     *
     * @param fieldMappingSite
     *            the site of the mapping to edit
     */
    public EditFieldMappingWizard(FieldMappingSite fieldMappingSite) {
        this.fieldMappingSite = fieldMappingSite;
        setNeedsProgressMonitor(true);
        load();
    }

    /**
     * Adds the main page.
     */
    @Override
    public void addPages() {
        setWindowTitle(Messages.EditFieldMappingWizard_0);
        mainPage = new EditFieldMappingWizardMainPage();
        addPage(mainPage);
    }

    /**
     * Shows a load failure once the page exists.
     */
    @Override
    public void createPageControls(Composite pageContainer) {
        super.createPageControls(pageContainer);
        if (loadException != null) {
            mainPage.setErrorMessage(Messages.EditFieldMappingWizard_1);
        }
    }

    /**
     * Finishing needs the mapping's data to have loaded.
     */
    @Override
    public boolean canFinish() {
        return loadException == null && super.canFinish();
    }

    /**
     * @return the site of the mapping being edited; after a local copy was made, its mapping is
     *         the copy
     */
    public FieldMappingSite getFieldMappingSite() {
        return fieldMappingSite;
    }

    /**
     * @return whether the mapping is linked to a template that no longer exists
     */
    public boolean isBrokenFieldMapping() {
        return brokenFieldMapping;
    }

    /**
     * @return the template the mapping is linked to (same name, kind and direction), or null for
     *         a mapping that is not linked or is broken
     */
    public IFieldMappingTemplate getReferencedTemplate() {
        return referencedTemplate;
    }

    /**
     * @return all mappings of the mapping's direction (empty unless the mapping is linked)
     */
    public FieldMapping[] getExistingRmdMappings() {
        return existingRmdMappings;
    }

    /**
     * @param type
     *            a rule type
     * @return the first rule of that type among the rules being edited (the linked template's,
     *         else the mapping's), or null
     */
    public FieldMappingRule getFieldMappingRule(FieldMappingRuleType type) {
        List<FieldMappingRule> rules = referencedTemplate != null ? referencedTemplate.getRules()
                : fieldMappingSite.getFieldMapping().getRules();
        return findRule(rules, type);
    }

    /**
     * Ends a running MapForce process; called when the user cancels.
     */
    public void stopMapForce() {
        Process process = mapForceProcess;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * Applies the page's choices: runs MapForce for a MapForce mapping, then stores the result into
     * the linked template, a local copy or the mapping itself, and opens a custom XSLT in the
     * editor. Errors and a stopped MapForce keep the wizard open with a message.
     */
    @Override
    public boolean performFinish() {
        final FieldMapping fieldMapping = fieldMappingSite.getFieldMapping();
        final RepositoryMappingDirectionSite directionSite = (RepositoryMappingDirectionSite) fieldMappingSite
                .getParent();
        final boolean linked = isLinked(fieldMapping);
        final boolean editTemplate = linked && referencedTemplate != null && mainPage.editTemplate();
        final FieldMappingKind kind = referencedTemplate != null ? referencedTemplate.getKind()
                : fieldMapping.getKind();
        final String name = mainPage.getFieldMappingName();
        final FieldMapping replaced = linked && mainPage.isReplace() ? mainPage.getExistingFieldMapping(name) : null;
        final boolean activate = linked && !editTemplate
                && (fieldMappingSite.isActiveMapping() || (replaced != null && mainPage.isExistingMappingActive()));
        mainPage.setErrorMessage(null);
        try {
            final MapForceResult mapForceResult;
            if (kind.equals(FieldMappingKind.MAPFORCE)) {
                mapForceResult = prepareMapForce(directionSite, mainPage.generateSchema(), mainPage.getMapForcePath());
                getContainer().run(true, true, monitor -> runMapForce(mapForceResult, monitor));
            } else {
                mapForceResult = null;
            }
            final Exception[] saveException = new Exception[1];
            BusyIndicator.showWhile(Display.getDefault(), () -> {
                try {
                    save(directionSite, linked, editTemplate, name, replaced, activate, mapForceResult);
                } catch (Exception e) {
                    saveException[0] = e;
                }
            });
            if (saveException[0] != null) {
                throw saveException[0];
            }
        } catch (InterruptedException e) {
            mainPage.setErrorMessage(Messages.EditFieldMappingWizard_24);
            return false;
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null ? e.getCause() : e;
            Exception error = cause instanceof Exception ? (Exception) cause : new Exception(cause);
            com.galroto.desktop.Activator.handleError(error);
            mainPage.setErrorMessage(error.getMessage() == null ? error.toString() : error.getMessage());
            return false;
        }
        if (linked && !editTemplate && !kind.equals(FieldMappingKind.MAPPING_RULES)) {
            refresh(directionSite);
        }
        if (kind.equals(FieldMappingKind.CUSTOM_XSLT)) {
            editCustomXslt(directionSite, editTemplate);
        }
        return true;
    }

    /**
     * Loads the referenced template and the direction's mappings of a linked mapping under a busy
     * cursor. A failure is reported and kept; it makes the wizard unable to finish.
     */
    private void load() {
        BusyIndicator.showWhile(Display.getDefault(), () -> {
            try {
                FieldMapping fieldMapping = fieldMappingSite.getFieldMapping();
                if (isLinked(fieldMapping)) {
                    referencedTemplate = findReferencedTemplate(fieldMapping);
                    brokenFieldMapping = referencedTemplate == null;
                    FieldMapping[] mappings = fieldMappingSite.getCcfMasterClient()
                            .getFieldMappings(fieldMapping.getParent(), false);
                    if (mappings != null) {
                        existingRmdMappings = mappings;
                    }
                }
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                loadException = e;
            }
        });
    }

    /**
     * @return the first template of the mapping's scope with the mapping's name and kind and the
     *         direction of its parent, or null
     */
    private IFieldMappingTemplate findReferencedTemplate(FieldMapping fieldMapping) throws Exception {
        CcfMasterClient client = fieldMappingSite.getCcfMasterClient();
        IFieldMappingTemplate[] templates;
        if (fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE)) {
            templates = client.getFieldMappingLandscapeTemplates(false);
        } else {
            templates = client.getFieldMappingExternalAppTemplates(
                    fieldMapping.getParent().getRepositoryMapping().getExternalApp(), false);
        }
        if (templates != null) {
            for (IFieldMappingTemplate template : templates) {
                if (template.getName().equals(fieldMapping.getName())
                        && template.getKind().equals(fieldMapping.getKind())
                        && template.getDirection().equals(fieldMapping.getParent().getDirection())) {
                    return template;
                }
            }
        }
        return null;
    }

    /**
     * What a MapForce run works on and gives back.
     */
    private static final class MapForceResult {
        String sourceLayout;
        String targetLayout;
        String mapForcePath;
        File designFile;
        File xsltFile;
        String xslt;
    }

    /**
     * Gets both repositories' layouts (read anew, or the stored ones), writes their schemas and
     * XSLTs to the MapForce folder and seeds the output file with the current XSLT. Runs on the UI
     * thread, because reading a layout may ask the user for credentials.
     */
    private MapForceResult prepareMapForce(final RepositoryMappingDirectionSite directionSite,
            final boolean generate, String mapForcePath) throws Exception {
        final MapForceResult result = new MapForceResult();
        result.mapForcePath = mapForcePath;
        final Exception[] exception = new Exception[1];
        BusyIndicator.showWhile(Display.getDefault(), () -> {
            try {
                GenericArtifact sourceLayout = getLayout(directionSite, true, generate);
                GenericArtifact targetLayout = getLayout(directionSite, false, generate);
                result.sourceLayout = sourceLayout.toXml();
                result.targetLayout = targetLayout.toXml();
                File folder = Activator.getDefault().getStateLocation().append(MAPFORCE_FOLDER).toFile();
                if (!folder.isDirectory() && !folder.mkdirs()) {
                    throw new Exception(folder.getAbsolutePath());
                }
                CCFSchemaAndXSLTFileGenerator generator = new CCFSchemaAndXSLTFileGenerator();
                generator.generate(sourceLayout,
                        new File(folder, directionSite.getGenericArtifactToSourceRepositorySchemaFileName() + ".xsl"), //$NON-NLS-1$
                        new File(folder, directionSite.getSourceRepositorySchemaToGenericArtifactFileName() + ".xsl"), //$NON-NLS-1$
                        new File(folder, directionSite.getSourceRepositorySchemaFileName() + ".xsd"), true); //$NON-NLS-1$
                generator.generate(targetLayout,
                        new File(folder, directionSite.getGenericArtifactToTargetRepositorySchemaFileName() + ".xsl"), //$NON-NLS-1$
                        new File(folder, directionSite.getTargetRepositorySchemaToGenericArtifactFileName() + ".xsl"), //$NON-NLS-1$
                        new File(folder, directionSite.getTargetRepositorySchemaFileName() + ".xsd"), false); //$NON-NLS-1$
                result.designFile = new File(folder, directionSite.getMFDFileName() + MFD_EXTENSION);
                result.xsltFile = new File(folder, directionSite.getMFXslFilename());
                FieldMappingRule xsltRule = getFieldMappingRule(FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT);
                String currentXslt = xsltRule == null ? null : xsltRule.getXmlContent();
                if (currentXslt != null) {
                    Activator.writeFile(result.xsltFile, currentXslt);
                } else {
                    Files.deleteIfExists(result.xsltFile.toPath());
                }
            } catch (Exception e) {
                exception[0] = e;
            }
        });
        if (exception[0] != null) {
            throw exception[0];
        }
        return result;
    }

    /**
     * @param source
     *            whether the source (else the target) repository's layout is wanted
     * @param generate
     *            whether to read the layout from the repository even if one is stored
     * @return the layout
     * @throws Exception
     *             if no layout is stored and the repository's cannot be read
     */
    private GenericArtifact getLayout(RepositoryMappingDirectionSite directionSite, boolean source,
            boolean generate) throws Exception {
        FieldMappingRule rule = getFieldMappingRule(source ? FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT
                : FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT);
        if (!generate && rule != null && rule.getXmlContent() != null) {
            return GenericArtifact.fromXml(rule.getXmlContent());
        }
        return readRepositoryLayout(directionSite, source);
    }

    /**
     * Reads the layout of the direction's source or target repository through the participant of
     * its system.
     *
     * @param source
     *            whether the source (else the target) repository's layout is wanted
     * @return the layout
     * @throws Exception
     *             if there is no participant for the system or it cannot read the layout
     */
    public static GenericArtifact readRepositoryLayout(RepositoryMappingDirectionSite directionSite, boolean source)
            throws Exception {
        RepositoryMappingDirection direction = directionSite.getRepositoryMappingDirection();
        boolean teamForge = source == direction.getDirection().equals(Directions.FORWARD);
        String systemKind = teamForge ? "TF" //$NON-NLS-1$
                : direction.getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getSystemKind();
        String repositoryId = teamForge ? direction.getRepositoryMapping().getTeamForgeRepositoryId()
                : direction.getRepositoryMapping().getParticipantRepositoryId();
        ICcfParticipant participant = Activator.getCcfParticipantForType(systemKind);
        if (participant == null) {
            throw new Exception(NLS.bind(Messages.EditFieldMappingWizard_32, systemKind));
        }
        GenericArtifact layout = participant.getRepositoryLayout(directionSite, new NullProgressMonitor());
        if (layout == null) {
            throw new Exception(NLS.bind(Messages.EditFieldMappingWizard_2, repositoryId));
        }
        return layout;
    }

    /**
     * Starts MapForce on the design file and waits for it to end, then reads the XSLT it wrote.
     * Runs in a worker thread of the wizard's container.
     */
    private void runMapForce(MapForceResult result, IProgressMonitor monitor)
            throws InvocationTargetException, InterruptedException {
        monitor.beginTask(NLS.bind(Messages.EditFieldMappingWizard_9, result.xsltFile.getAbsolutePath()),
                IProgressMonitor.UNKNOWN);
        try {
            ProcessBuilder builder = new ProcessBuilder(result.mapForcePath, result.designFile.getAbsolutePath());
            builder.directory(result.designFile.getParentFile());
            builder.redirectErrorStream(true);
            builder.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            try {
                mapForceProcess = builder.start();
            } catch (Exception e) {
                throw new InvocationTargetException(
                        new Exception(NLS.bind(Messages.EditFieldMappingWizard_31, result.mapForcePath), e));
            }
            while (!mapForceProcess.waitFor(200, TimeUnit.MILLISECONDS)) {
                if (monitor.isCanceled()) {
                    mapForceProcess.destroy();
                }
            }
            if (monitor.isCanceled()) {
                throw new InterruptedException();
            }
            int exitValue = mapForceProcess.exitValue();
            if (exitValue != 0) {
                throw new InvocationTargetException(new Exception(NLS.bind(Messages.EditFieldMappingWizard_10,
                        Integer.valueOf(exitValue))));
            }
            if (!result.xsltFile.isFile()) {
                throw new InvocationTargetException(new Exception(NLS.bind(Messages.EditFieldMappingWizard_23,
                        result.xsltFile.getAbsolutePath())));
            }
            result.xslt = new String(Files.readAllBytes(result.xsltFile.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new InvocationTargetException(e);
        } finally {
            mapForceProcess = null;
            monitor.done();
        }
    }

    /**
     * Stores the result: into the linked template, into a new or replaced local copy, or into the
     * mapping itself.
     */
    private void save(RepositoryMappingDirectionSite directionSite, boolean linked, boolean editTemplate,
            String name, FieldMapping replaced, boolean activate, MapForceResult mapForceResult)
            throws Exception {
        CcfMasterClient client = fieldMappingSite.getCcfMasterClient();
        FieldMapping fieldMapping = fieldMappingSite.getFieldMapping();
        if (editTemplate) {
            if (mapForceResult != null) {
                apply(referencedTemplate.getRules(), mapForceResult);
                referencedTemplate = updateTemplate(client, referencedTemplate);
            }
        } else if (linked) {
            List<FieldMappingRule> rules = cloneRules(referencedTemplate.getRules());
            List<FieldMappingValueMap> valueMaps = cloneValueMaps(referencedTemplate.getValueMaps());
            if (mapForceResult != null) {
                apply(rules, mapForceResult);
            }
            FieldMapping copy;
            if (replaced != null) {
                replaced.setKind(referencedTemplate.getKind());
                replaced.setRules(rules);
                replaced.setValueMaps(valueMaps);
                copy = client.updateFieldMapping(replaced);
            } else {
                copy = new FieldMapping();
                copy.setName(name);
                copy.setKind(referencedTemplate.getKind());
                copy.setScope(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION);
                copy.setParent(fieldMapping.getParent());
                copy.setRules(rules);
                copy.setValueMaps(valueMaps);
                copy = client.createFieldMapping(copy);
            }
            if (activate) {
                RepositoryMappingDirection direction = directionSite.getRepositoryMappingDirection();
                direction.setActiveFieldMapping(copy);
                directionSite.setRepositoryMappingDirection(client.updateRepositoryMappingDirection(direction));
            }
            fieldMappingSite.setFieldMapping(copy);
        } else if (mapForceResult != null) {
            FieldMapping latest = client.getFieldMapping(fieldMapping.getId());
            if (latest.getRules() == null) {
                latest.setRules(new ArrayList<FieldMappingRule>());
            }
            apply(latest.getRules(), mapForceResult);
            fieldMappingSite.setFieldMapping(client.updateFieldMapping(latest));
        }
    }

    /**
     * Puts the MapForce XSLT and the two layouts into the rules, adding rules that are missing.
     */
    private void apply(List<FieldMappingRule> rules, MapForceResult mapForceResult) {
        setRule(rules, FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT, mapForceResult.xslt);
        setRule(rules, FieldMappingRuleType.SOURCE_REPOSITORY_LAYOUT, mapForceResult.sourceLayout);
        setRule(rules, FieldMappingRuleType.TARGET_REPOSITORY_LAYOUT, mapForceResult.targetLayout);
    }

    private static void setRule(List<FieldMappingRule> rules, FieldMappingRuleType type, String xmlContent) {
        FieldMappingRule rule = findRule(rules, type);
        if (rule == null) {
            rule = new FieldMappingRule();
            rule.setType(type);
            rule.setSource("source"); //$NON-NLS-1$
            rule.setTarget("target"); //$NON-NLS-1$
            rules.add(rule);
        }
        rule.setXmlContent(xmlContent);
    }

    private static FieldMappingRule findRule(List<FieldMappingRule> rules, FieldMappingRuleType type) {
        if (rules != null) {
            for (FieldMappingRule rule : rules) {
                if (rule.getType().equals(type)) {
                    return rule;
                }
            }
        }
        return null;
    }

    private static List<FieldMappingRule> cloneRules(List<FieldMappingRule> rules) {
        List<FieldMappingRule> clones = new ArrayList<FieldMappingRule>();
        if (rules != null) {
            for (FieldMappingRule rule : rules) {
                clones.add(copyRule(rule));
            }
        }
        return clones;
    }

    /**
     * @return a new rule with the rule's type, name, description, condition, source, target,
     *         value map and XML content
     */
    public static FieldMappingRule copyRule(FieldMappingRule rule) {
        FieldMappingRule copy = new FieldMappingRule();
        copy.setType(rule.getType());
        copy.setName(rule.getName());
        copy.setDescription(rule.getDescription());
        copy.setCondition(rule.getCondition());
        copy.setSource(rule.getSource());
        copy.setSourceIsTopLevelAttribute(rule.getSourceIsTopLevelAttribute());
        copy.setTarget(rule.getTarget());
        copy.setTargetIsTopLevelAttribute(rule.getTargetIsTopLevelAttribute());
        copy.setValueMap(rule.getValueMap());
        copy.setXmlContent(rule.getXmlContent());
        return copy;
    }

    /**
     * @return whether the template was changed on the master since it was read
     */
    public static boolean isChangedOnMaster(CcfMasterClient client, IFieldMappingTemplate template)
            throws Exception {
        IFieldMappingTemplate latest = template instanceof FieldMappingLandscapeTemplate
                ? client.getFieldMappingLandscapeTemplate(template.getId(), false)
                : client.getFieldMappingExternalAppTemplate(template.getId(), false);
        return latest != null && latest.getVersion() != template.getVersion();
    }

    /**
     * Writes a landscape or project template to the master.
     *
     * @return the template as stored
     */
    public static IFieldMappingTemplate updateTemplate(CcfMasterClient client, IFieldMappingTemplate template)
            throws Exception {
        if (template instanceof FieldMappingLandscapeTemplate) {
            return client.updateFieldMappingLandscapeTemplate((FieldMappingLandscapeTemplate) template);
        }
        return client.updateFieldMappingExternalAppTemplate((FieldMappingExternalAppTemplate) template);
    }

    private static List<FieldMappingValueMap> cloneValueMaps(List<FieldMappingValueMap> valueMaps) {
        List<FieldMappingValueMap> clones = new ArrayList<FieldMappingValueMap>();
        if (valueMaps != null) {
            for (FieldMappingValueMap valueMap : valueMaps) {
                FieldMappingValueMap clone = new FieldMappingValueMap();
                clone.setName(valueMap.getName());
                clone.setHasDefault(valueMap.hasDefault());
                clone.setDefaultValue(valueMap.getDefaultValue());
                List<FieldMappingValueMapEntry> entries = new ArrayList<FieldMappingValueMapEntry>();
                if (valueMap.getEntries() != null) {
                    for (FieldMappingValueMapEntry entry : valueMap.getEntries()) {
                        FieldMappingValueMapEntry entryClone = new FieldMappingValueMapEntry();
                        entryClone.setSource(entry.getSource());
                        entryClone.setTarget(entry.getTarget());
                        entries.add(entryClone);
                    }
                }
                clone.setEntries(entries);
                clones.add(clone);
            }
        }
        return clones;
    }

    /**
     * Reloads the direction's site so that a new or activated local copy shows.
     */
    private void refresh(final IGalroToSite directionSite) {
        directionSite.refresh();
        Display.getDefault().asyncExec(() -> GalroToSiteView.getView().refresh(directionSite));
    }

    /**
     * Opens the custom XSLT of the linked template, or of the mapping (by now a local copy where
     * one was made), in the XSLT editor; saving there stores it back.
     */
    private void editCustomXslt(final RepositoryMappingDirectionSite directionSite, final boolean editTemplate) {
        final CcfEntity owner = editTemplate ? (CcfEntity) referencedTemplate : fieldMappingSite.getFieldMapping();
        List<FieldMappingRule> rules = editTemplate ? referencedTemplate.getRules()
                : fieldMappingSite.getFieldMapping().getRules();
        FieldMappingRule rule = findRule(rules, FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT);
        if (rule == null) {
            return;
        }
        IXmlContentUpdateListener listener = new IXmlContentUpdateListener() {
            public void setXmlContent(String xmlContent) throws Exception {
                CcfMasterClient client = fieldMappingSite.getCcfMasterClient();
                if (editTemplate) {
                    if (isChangedOnMaster(client, referencedTemplate)) {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.EditFieldMappingWizard_29,
                                Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
                        return;
                    }
                    findRule(referencedTemplate.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT)
                            .setXmlContent(xmlContent);
                    referencedTemplate = updateTemplate(client, referencedTemplate);
                } else {
                    FieldMapping mapping = fieldMappingSite.getFieldMapping();
                    FieldMapping latest = client.getFieldMapping(mapping.getId(), false);
                    if (latest != null && latest.getVersion() != mapping.getVersion()) {
                        MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.EditFieldMappingWizard_29,
                                Activator.FIELD_MAPPING_EDITOR_COLLISION_ERROR);
                        return;
                    }
                    findRule(mapping.getRules(), FieldMappingRuleType.CUSTOM_XSLT_DOCUMENT).setXmlContent(xmlContent);
                    fieldMappingSite.setFieldMapping(client.updateFieldMapping(mapping));
                }
            }

            public void handleError(Exception e) {
                new BrowserErrorDialog(Display.getDefault().getActiveShell(), Messages.EditFieldMappingWizard_29, e)
                        .open();
            }
        };
        if (editTemplate) {
            Activator.editCustomXslt(rule, owner, null, referencedTemplate.getName(), listener);
        } else {
            String editorTag = directionSite.getTextWithoutHospitalEntries() + "_FieldMapping_" //$NON-NLS-1$
                    + fieldMappingSite.getFieldMapping().getId();
            Activator.editCustomXslt(rule, owner, editorTag, directionSite.getXslFileName(), listener);
        }
    }

    /**
     * @return whether the mapping takes its content from a landscape or project template
     */
    private static boolean isLinked(FieldMapping fieldMapping) {
        return fieldMapping.getScope().equals(FieldMappingScope.LANDSCAPE)
                || fieldMapping.getScope().equals(FieldMappingScope.EXTERNAL_APP);
    }
}
