package com.galroto.ccf.ui.tests;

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
import com.galroto.ccf.api.model.RepositoryMappingDirectionStatus;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.RepositoryMappingSite;
import com.galroto.ccf.ui.core.GenericArtifact;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

/**
 * Master data and UI helpers of the field mapping tests: a master with one landscape, one
 * repository mapping with both directions and, on the forward direction, the mapping-rules field
 * mapping "Rules" (layouts, summary to title, status to state through the value map "StatusMap");
 * the site tree over it; and answering of the dialogs a job opens.
 */
class FieldMappingTestSupport {

    final String url = "http://field-mapping-test-" + System.nanoTime() + ".example/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
    final CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
    RepositoryMapping repositoryMapping;
    RepositoryMappingDirection forward;
    RepositoryMappingDirection reverse;
    FieldMapping rules;
    ExternalApp externalApp;
    RepositoryMappingSite repositoryMappingSite;
    /** The first failure inside a dialog answer, rethrown by {@link #checkAnswers()}. */
    private Throwable answerFailure;

    /** Writes the master data and builds the site tree as the sites view does. */
    FieldMappingTestSupport() throws Exception {
        Participant teamForge = new Participant();
        teamForge.setSystemKind("TF"); //$NON-NLS-1$
        teamForge.setSystemId("tf"); //$NON-NLS-1$
        teamForge = client.createParticipant(teamForge);
        Participant participant = new Participant();
        participant.setSystemKind("QC"); //$NON-NLS-1$
        participant.setSystemId("qc"); //$NON-NLS-1$
        participant = client.createParticipant(participant);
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
        forward = client.createRepositoryMappingDirection(direction(Directions.FORWARD));
        reverse = client.createRepositoryMappingDirection(direction(Directions.REVERSE));

        FieldMapping fieldMapping = new FieldMapping();
        fieldMapping.setName("Rules"); //$NON-NLS-1$
        fieldMapping.setKind(FieldMappingKind.MAPPING_RULES);
        fieldMapping.setScope(FieldMappingScope.REPOSITORY_MAPPING_DIRECTION);
        fieldMapping.setParent(forward);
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

    private RepositoryMappingDirection direction(Directions kind) {
        RepositoryMappingDirection direction = new RepositoryMappingDirection();
        direction.setRepositoryMapping(repositoryMapping);
        direction.setDirection(kind);
        direction.setStatus(RepositoryMappingDirectionStatus.RUNNING);
        return direction;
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

    /** The direction node of the given kind below the repository mapping node. */
    RepositoryMappingDirectionSite directionSite(Directions kind) {
        for (IGalroToSite site : repositoryMappingSite.getChildren()) {
            if (site instanceof RepositoryMappingDirectionSite
                    && ((RepositoryMappingDirectionSite) site).getRepositoryMappingDirection().getDirection().equals(kind)) {
                return (RepositoryMappingDirectionSite) site;
            }
        }
        throw new AssertionError(kind);
    }

    /** The field mapping node of the given name below the forward direction node. */
    FieldMappingSite fieldMappingSite(String name) {
        for (IGalroToSite site : directionSite(Directions.FORWARD).getChildren()) {
            if (site instanceof FieldMappingSite && ((FieldMappingSite) site).getFieldMapping().getName().equals(name)) {
                return (FieldMappingSite) site;
            }
        }
        throw new AssertionError(name);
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

    /**
     * Answers the next dialog that opens: once a new shell shows, runs the answer on it. A failing
     * answer closes the dialog and is rethrown by {@link #checkAnswers()}.
     */
    void answer(final Consumer<Shell> answer) {
        final Display display = Display.getDefault();
        final Set<Shell> before = new HashSet<Shell>(Arrays.asList(display.getShells()));
        display.timerExec(200, new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if (!before.contains(shell) && shell.isVisible() && shell.getData() instanceof Window) {
                        try {
                            answer.accept(shell);
                        } catch (Throwable t) {
                            if (answerFailure == null) {
                                answerFailure = t;
                            }
                            if (!shell.isDisposed()) {
                                shell.close();
                            }
                        }
                        return;
                    }
                }
                display.timerExec(200, this);
            }
        });
    }

    /** Rethrows the first failure of a dialog answer. */
    void checkAnswers() throws Throwable {
        if (answerFailure != null) {
            throw answerFailure;
        }
    }

    /** The wizard dialog of a shell. */
    static WizardDialog wizard(Shell shell) {
        return (WizardDialog) shell.getData();
    }

    /** The control of the wizard page shown in a wizard dialog's shell. */
    static Composite page(Shell shell) {
        return (Composite) wizard(shell).getCurrentPage().getControl();
    }

    /** The controls of a type below a composite, in creation order. */
    static <T extends Control> List<T> find(Composite parent, Class<T> type) {
        List<T> found = new ArrayList<T>();
        for (Control child : parent.getChildren()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Composite) {
                found.addAll(find((Composite) child, type));
            }
        }
        return found;
    }

    /** The button with a label below a composite. */
    static Button button(Composite parent, String label) {
        for (Button button : find(parent, Button.class)) {
            if (label.equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError(label);
    }

    /** Clicks a button as a user would: a check box or radio button changes its state first. */
    static void press(Button button) {
        if ((button.getStyle() & SWT.RADIO) != 0) {
            for (Button sibling : find(button.getParent(), Button.class)) {
                if ((sibling.getStyle() & SWT.RADIO) != 0) {
                    sibling.setSelection(false);
                }
            }
            button.setSelection(true);
        } else if ((button.getStyle() & SWT.CHECK) != 0) {
            button.setSelection(!button.getSelection());
        }
        if (!button.isEnabled()) {
            throw new AssertionError("disabled: " + button.getText()); //$NON-NLS-1$
        }
        button.notifyListeners(SWT.Selection, new Event());
    }

    /** Types a text. */
    static void type(Text text, String value) {
        text.setText(value);
    }

    /** Picks a combo item. */
    static void select(Combo combo, String item) {
        combo.select(combo.indexOf(item));
        combo.notifyListeners(SWT.Selection, new Event());
    }
}
