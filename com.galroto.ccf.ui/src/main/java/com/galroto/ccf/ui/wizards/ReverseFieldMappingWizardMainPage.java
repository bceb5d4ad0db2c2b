/*
 * Builds the selection page of the reverse field-mapping wizard. It reads the rule categories from
 * the owning ReverseFieldMappingWizard and lays them out in scrolled groups, with one check box
 * and one hyperlink per rule. A rule link opens MappingRuleWizard and an "Edit value map" link
 * opens ValueMapWizard. Afterwards the rule's value map is checked again for repeated sources and
 * uncovered input values; a map that fails the check has its box disabled and unticked. An edit
 * that changes a rule's fields, type or condition instead rebuilds every group and keeps earlier
 * ticks. getSelectedMappings reads the ticks from buttonList, and createControl must run first
 * because it creates the toolkit every row uses.
 */
package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.api.model.FieldMappingValueMapEntry;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.fieldmapping.MappingRuleWizard;
import com.galroto.ccf.ui.fieldmapping.ValueMapWizard;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.HyperlinkGroup;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.events.IHyperlinkListener;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public class ReverseFieldMappingWizardMainPage extends WizardPage {

    /**
     * Content of the scrolled composite. It holds one group per non-empty rule category and is
     * emptied and refilled in place when an edit changes a rule's shape.
     */
    private Composite outerContainer;

    /**
     * Holds only the check boxes of selectable rules. Constant and snippet boxes are never added,
     * so getSelectedMappings and the tick restore in editRule never see those rules.
     */
    private List<Button> buttonList;

    /**
     * Supplies the hyperlink underline mode, orientation and adaptation for every link. It is
     * created in createControl and must exist before createOuterContainerControls runs.
     */
    private FormToolkit toolkit;

    /**
     * Shared by all rule links and routes clicks to editRule. It is assigned only when the wizard
     * lists rules, and is built again on each rebuild.
     */
    private IHyperlinkListener listener;

    /**
     * Shared by all "Edit value map" links and routes clicks to editValueMap.
     */
    private IHyperlinkListener valueMapListener;

    /**
     * Each value map row puts its one warning field here twice, under the rule link and under its
     * "Edit value map" link, so a click on either finds the same field. Rules without a value map
     * get no entry.
     */
    private Map<ImageHyperlink, Text> warningTextMap;

    /**
     * Keyed the same way as warningTextMap, so both links of a value map row reach the same check
     * box.
     */
    private Map<ImageHyperlink, Button> selectButtonMap;

    public ReverseFieldMappingWizardMainPage() {
        // The banner image is loaded through the plugin activator by file name.
        super("main", "Select", Activator.getDefault().getImageDescriptor("edit_field_mappings_wizban.png")); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * Builds the widgets in order: scroller, then container, then the rule groups, and only then
     * the scroll size. The size is measured after all groups exist, so the scroll range covers the
     * whole list.
     */
    public void createControl(Composite parent) {
        toolkit = new FormToolkit(parent.getDisplay());
        ScrolledComposite scrolledComposite = new ScrolledComposite(parent, SWT.BORDER | SWT.V_SCROLL);
        scrolledComposite.setLayout(new FillLayout());

        outerContainer = new Composite(scrolledComposite, SWT.NONE);
        outerContainer.setLayout(new GridLayout());
        outerContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        scrolledComposite.setContent(outerContainer);

        createOuterContainerControls();

        // The minimum size is the container's preferred size with every group filled. With
        // vertical expansion, a bar appears once the list is taller than the page.
        scrolledComposite.setMinSize(outerContainer.computeSize(SWT.DEFAULT, SWT.DEFAULT));
        scrolledComposite.setExpandHorizontal(true);
        scrolledComposite.setExpandVertical(true);


        setMessage("Select the field mappings to include.");
        // setPageComplete is called only here, so the page's completeness depends on the wizard's
        // state at creation. Later ticks and edits never change it.
        setPageComplete(canFinish());
        setControl(scrolledComposite);
    }

    @Override
    public void dispose() {
        // The toolkit exists only once createControl has run.
        if (toolkit != null) {
            toolkit.dispose();
        }
        super.dispose();
    }

    /**
     * Resets the button list and both maps first, because editRule calls this again after
     * disposing the old widgets; stale entries would point at disposed controls. Categories always
     * come in the order snippets, constants, direct, value map, conditional, and an empty category
     * gets no group.
     */
    private void createOuterContainerControls() {
        buttonList = new ArrayList<Button>();
        warningTextMap = new HashMap<ImageHyperlink, Text>();
        selectButtonMap = new HashMap<ImageHyperlink, Button>();

        // A broken or replacement mapping lists no rules at all, nor does one whose loading failed
        // before its rules were sorted. canFinish then sets the error and the page stays incomplete.
        if (!((ReverseFieldMappingWizard) getWizard()).isBrokenFieldMapping() && !((ReverseFieldMappingWizard) getWizard()).isReplacement()
                && ((ReverseFieldMappingWizard) getWizard()).getCustomSnippetMappings() != null) {
            listener = new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    ReverseFieldMappingWizardMainPage.this.editRule(e);
                }
            };

            valueMapListener = new HyperlinkAdapter() {
                public void linkActivated(HyperlinkEvent e) {
                    ReverseFieldMappingWizardMainPage.this.editValueMap(e);
                }
            };

            //add custom snippet rules
            List<FieldMappingRule> customSnippetMappings = ((ReverseFieldMappingWizard) getWizard()).getCustomSnippetMappings();
            // The surrounding test has already ensured this list is not null.
            if (customSnippetMappings.size() > 0) {
                Group snippetGroup = new Group(outerContainer, SWT.NONE);
                GridLayout snippetLayout = new GridLayout();
                // Two columns: each rule row is a check box followed by its link.
                snippetLayout.numColumns = 2;
                snippetGroup.setLayout(snippetLayout);
                snippetGroup.setText("Custom XSLT Snippets:");
                GridData data = new GridData(GridData.FILL_BOTH);
                snippetGroup.setLayoutData(data);

                //create warning
                Composite warningGroup = new Composite(snippetGroup, SWT.NONE);
                data = new GridData();
                // The warning spans both columns so it takes a full row above the rules.
                data.horizontalSpan = 2;
                warningGroup.setLayoutData(data);
                GridLayout warningLayout = new GridLayout();
                warningLayout.numColumns = 2;
                warningGroup.setLayout(warningLayout);
                Label warningIcon = new Label(warningGroup, SWT.NONE);
                warningIcon.setImage(Activator.getDefault().getImage("warning.gif"));
                Label snippetWarningLabel = new Label(warningGroup, SWT.NONE);
                snippetWarningLabel.setText("Warning:  Custom XSLT snippets will not be reversed!");
                snippetWarningLabel.setForeground(ColorConstants.red);

                // Snippet rows get a hidden box and a disabled link, so they are shown for
                // reference but cannot be chosen or edited.
                addFieldMappings(customSnippetMappings, snippetGroup);
            }

            //add constant rules
            List<FieldMappingRule> constantFieldMappings = ((ReverseFieldMappingWizard) getWizard()).getConstantFieldMappings();
            if (constantFieldMappings.size() > 0) {
                Group constantGroup = new Group(outerContainer, SWT.NONE);
                GridLayout constantLayout = new GridLayout();
                constantLayout.numColumns = 2;
                constantGroup.setLayout(constantLayout);
                constantGroup.setText("Constant Field Mappings:");
                GridData data = new GridData(GridData.FILL_BOTH);
                constantGroup.setLayoutData(data);

                //create warning
                Composite warningGroup = new Composite(constantGroup, SWT.NONE);
                data = new GridData();
                data.horizontalSpan = 2;
                warningGroup.setLayoutData(data);
                GridLayout warningLayout = new GridLayout();
                warningLayout.numColumns = 2;
                warningGroup.setLayout(warningLayout);
                Label warningIcon = new Label(warningGroup, SWT.NONE);
                warningIcon.setImage(Activator.getDefault().getImage("warning.gif"));
                Label constantWarningLabel = new Label(warningGroup, SWT.NONE);
                constantWarningLabel.setText("Warning:  Constant field mapping rules will not be reversed!");
                constantWarningLabel.setForeground(ColorConstants.red);

                // Constant rows are shown read-only in the same way as snippets.
                addFieldMappings(constantFieldMappings, constantGroup);
            }

            //add direct field rules
            List<FieldMappingRule> directFieldMappings = ((ReverseFieldMappingWizard) getWizard()).getDirectFieldMappings();
            if (directFieldMappings.size() > 0) {
                Group directGroup = new Group(outerContainer, SWT.NONE);
                GridLayout directLayout = new GridLayout();
                directLayout.numColumns = 2;
                directGroup.setLayout(directLayout);
                directGroup.setText("Direct Field Mappings:");
                GridData data = new GridData(GridData.FILL_BOTH);
                directGroup.setLayoutData(data);

                // Direct field rules start ticked inside addFieldMappings, so by default they are
                // all included.
                addFieldMappings(directFieldMappings, directGroup);
            }

            //add value map rules
            List<FieldMappingRule> valueMapFieldMappings = ((ReverseFieldMappingWizard) getWizard()).getValueMapFieldMappings();
            if (valueMapFieldMappings.size() > 0) {
                Group valueMapGroup = new Group(outerContainer, SWT.NONE);
                valueMapGroup.setText("Value Map Field Mappings:");
                GridData data = new GridData(GridData.FILL_BOTH);
                valueMapGroup.setLayoutData(data);
                GridLayout valueMapLayout = new GridLayout();
                // Four columns because a value map row holds a box, the rule link, the "Edit value
                // map" link and the warning text.
                valueMapLayout.numColumns = 4;
                valueMapGroup.setLayout(valueMapLayout);

                addFieldMappings(valueMapFieldMappings, valueMapGroup);
            }

            //add conditional rules
            List<FieldMappingRule> conditionalFieldMappings = ((ReverseFieldMappingWizard) getWizard()).getConditionalFieldMappings();
            if (conditionalFieldMappings.size() > 0) {
                Group conditionalGroup = new Group(outerContainer, SWT.NONE);
                conditionalGroup.setText("Conditional Field Mappings:");
                GridData data = new GridData(GridData.FILL_BOTH);
                conditionalGroup.setLayoutData(data);
                GridLayout conditionalLayout = new GridLayout();
                // Four columns fit conditional value map rows. Conditional field rows fill the
                // same width by letting their link span three columns.
                conditionalLayout.numColumns = 4;
                conditionalGroup.setLayout(conditionalLayout);

                //create info label
                Label conditionalInfoLabel = new Label(conditionalGroup, SWT.WRAP);
                conditionalInfoLabel.setText("Delete or change the conditions to adapt the field mapping rules to the other repository!");
                data = new GridData();
                // The info label spans all four columns so it sits on its own row.
                data.horizontalSpan = 4;
                conditionalInfoLabel.setLayoutData(data);

                addFieldMappings(conditionalFieldMappings, conditionalGroup);
            }
        }
    }

    /**
     * Each rule gets a check box and a link that both carry the rule as data, so the click
     * handlers and getSelectedMappings can recover it. Every row gets its own HyperlinkGroup,
     * which copies the toolkit's underline mode. The type decides the text, the tooltip, any extra
     * cells and the starting tick.
     */
    private void addFieldMappings(List<FieldMappingRule> fieldMappings, Composite composite) {
        ReverseFieldMappingWizard wizard = (ReverseFieldMappingWizard) getWizard();
        for (FieldMappingRule fieldMapping: fieldMappings) {
            Button selectButton = new Button(composite, SWT.CHECK);
            selectButton.setData(fieldMapping);

            HyperlinkGroup hyperlinkGroup = new HyperlinkGroup(composite.getDisplay());
            hyperlinkGroup.setHyperlinkUnderlineMode(toolkit.getHyperlinkGroup().getHyperlinkUnderlineMode());
            ImageHyperlink link = new ImageHyperlink(composite, SWT.WRAP | toolkit.getOrientation());
            toolkit.adapt(link, true, true);
            // A null background lets the link show the group's background instead of the toolkit's
            // own colour.
            link.setBackground(null);
            hyperlinkGroup.add(link);
            link.setData(fieldMapping);

            // Constant and snippet rules become read-only rows and take no part in selection.
            if (fieldMapping.getType().equals(FieldMappingRuleType.DIRECT_CONSTANT) ||
                    fieldMapping.getType().equals(FieldMappingRuleType.CONDITIONAL_CONSTANT) ||
                    fieldMapping.getType().equals(FieldMappingRuleType.CUSTOM_XSLT_SNIPPET)) {
                if (fieldMapping.getType().equals(FieldMappingRuleType.CUSTOM_XSLT_SNIPPET)) {
                    link.setText(fieldMapping.getName());
                    link.setToolTipText(fieldMapping.getXmlContent());
                } else {
                    // A constant rule with target "status" and content "open" shows the text
                    // "status = open".
                    link.setText(fieldMapping.getTarget() + " = " + fieldMapping.getXmlContent());
                }
                link.setEnabled(false);
                // The box is hidden but still fills the first grid cell, which keeps the link in
                // the second column.
                selectButton.setVisible(false);
            } else {
                // The text is the source and the target joined by a single separator character
                // made from its code point, with a space on each side.
                link.setText(fieldMapping.getSource() + " " + (char) 8658 + " " + fieldMapping.getTarget());
                buttonList.add(selectButton);
                link.addHyperlinkListener(listener);
            }

            // Direct field rows need no further cells, which suits the two-column direct group.
            if (fieldMapping.getType().equals(FieldMappingRuleType.DIRECT_FIELD)) {
                selectButton.setSelection(true);
                // The tooltip uses the wizard's friendly names, while the link text shows the raw
                // field names.
                link.setToolTipText(wizard.getSourceFriendlyName(fieldMapping.getSource()) + " " + (char) 8658 + " " + wizard.getTargetFriendlyName(fieldMapping.getTarget()));
            } else if (fieldMapping.getType().equals(FieldMappingRuleType.DIRECT_VALUE_MAP)) {
                FieldMappingValueMap valueMap = ((ReverseFieldMappingWizard) getWizard()).getValueMap(fieldMapping.getValueMap());
                link.setToolTipText(wizard.getSourceFriendlyName(fieldMapping.getSource()) + " " + (char) 8658 + " " + wizard.getTargetFriendlyName(fieldMapping.getTarget()) + " using value map " + fieldMapping.getValueMap());

                // Adds the last two cells of the row and registers the row in both maps. This must
                // come before the check, which looks up the warning field by link.
                createValueMapLink(composite, fieldMapping, selectButton, link, hyperlinkGroup, valueMap);
                // The start tick follows the check: a reversible map starts ticked, and a map that
                // is not reversible starts unticked with its box disabled.
                selectButton.setSelection(checkFieldMappingRule(selectButton, link, fieldMapping));
            } else if (fieldMapping.getType().equals(FieldMappingRuleType.CONDITIONAL_FIELD)) {
                link.setToolTipText(wizard.getSourceFriendlyName(fieldMapping.getSource()) + " " + (char) 8658 + " " + wizard.getTargetFriendlyName(fieldMapping.getTarget()) + " if " + fieldMapping.getCondition());

                GridData data = new GridData();
                data.horizontalSpan = 3;
                // A span of three fills the rest of the four-column conditional group, since this
                // row has no value map cells.
                link.setLayoutData(data);
            } else if (fieldMapping.getType().equals(FieldMappingRuleType.CONDITIONAL_VALUE_MAP)) {
                link.setToolTipText(wizard.getSourceFriendlyName(fieldMapping.getSource()) + " " + (char) 8658 + " " + wizard.getTargetFriendlyName(fieldMapping.getTarget()) + " using value map " + fieldMapping.getValueMap() + " if " + fieldMapping.getCondition());
                FieldMappingValueMap valueMap = ((ReverseFieldMappingWizard) getWizard()).getValueMap(fieldMapping.getValueMap());

                createValueMapLink(composite, fieldMapping, selectButton, link, hyperlinkGroup, valueMap);
                checkFieldMappingRule(selectButton, link, fieldMapping);
            }
        }
    }

    /**
     * Adds the "Edit value map" link and an initially empty warning field as the third and fourth
     * cells of a value map row. Both links are stored in both maps so that an edit started from
     * either one checks the same warning and box.
     */
    private void createValueMapLink(Composite composite, FieldMappingRule fieldMappingRule, Button selectButton, ImageHyperlink link, HyperlinkGroup hyperlinkGroup, FieldMappingValueMap valueMap) {
        ImageHyperlink valueMapLink = new ImageHyperlink(composite, SWT.WRAP | toolkit.getOrientation());
        toolkit.adapt(valueMapLink, true, true);
        valueMapLink.setBackground(null);
        hyperlinkGroup.add(valueMapLink);
        valueMapLink.setData(fieldMappingRule);
        valueMapLink.setText("Edit value map");
        valueMapLink.addHyperlinkListener(valueMapListener);

        Text warningText = new Text(composite, SWT.NONE);
        warningText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        warningText.setForeground(ColorConstants.red);
        // The text takes the group's background so that it reads like a label; only
        // checkFieldMappingRule fills it.
        warningText.setBackground(composite.getBackground());

        warningTextMap.put(link, warningText);
        warningTextMap.put(valueMapLink, warningText);
        selectButtonMap.put(link, selectButton);
        selectButtonMap.put(valueMapLink, selectButton);
    }

    /**
     * Checks whether the value map of the rule can be reversed and updates
     * the warning text and the select button accordingly.
     */
    private boolean checkFieldMappingRule(Button selectButton, ImageHyperlink link, FieldMappingRule fieldMappingRule) {
        boolean duplicates = false;
        List<String> unmappedValues = null;
        Text warningText = warningTextMap.get(link);
        // The entry is missing only for rules added without a value map row.
        if (warningText != null) {
            if (fieldMappingRule.getType().equals(FieldMappingRuleType.DIRECT_VALUE_MAP) || fieldMappingRule.getType().equals(FieldMappingRuleType.CONDITIONAL_VALUE_MAP)) {
                FieldMappingValueMap valueMap = ((ReverseFieldMappingWizard) getWizard()).getValueMap(fieldMappingRule.getValueMap());               
                duplicates = hasDuplicates(valueMap);
                unmappedValues = getUnmappedValues(fieldMappingRule.getSource(), fieldMappingRule.getTarget(), valueMap);
            }

            // When neither problem exists, the else branch still sets the duplicate message, but
            // the visibility call below hides it.
            if (!duplicates && unmappedValues != null) {
                warningText.setText("Value map cannot be reversed because of incomplete values!");
            } else if (duplicates && unmappedValues != null) {
                warningText.setText("Value map cannot be reversed because of incomplete and duplicate values!");
            } else {
                warningText.setText("Value map cannot be reversed because of duplicate values!");
            }

            warningText.setVisible(duplicates || unmappedValues != null);
            // Enablement follows the same test as visibility, so the box can be ticked only when
            // no warning is shown. Callers untick the box themselves when this returns false.
            selectButton.setEnabled(!(duplicates || unmappedValues != null));
        }
        return !duplicates && unmappedValues == null;
    }

    /**
     * Scans the entries in order, remembers each source in a list and stops at the first repeat.
     * For sources A, B, A it returns true at the third entry. ArrayList.contains also matches null
     * sources.
     */
    private boolean hasDuplicates(FieldMappingValueMap valueMap) {
        boolean duplicates = false;
        List<String> sourceList = new ArrayList<String>();
        for (FieldMappingValueMapEntry entry: valueMap.getEntries()) {
            if (sourceList.contains(entry.getSource())) {
                duplicates = true;
                break;
            } else {
                sourceList.add(entry.getSource());
            }
        }
        return duplicates;
    }

    /**
     * Returns the source values not covered by the value map, or null if all are covered.
     */
    private List<String> getUnmappedValues(String sourceFieldName, String targetFieldName, FieldMappingValueMap valueMap) {
        List<String> unmappedValues = null;

        if (valueMap.hasDefault() && valueMap.getDefaultValue() != null) {
            boolean defaultIsValidValue = false;
            String[] targetValues = ((ReverseFieldMappingWizard) getWizard()).getOutputValues(targetFieldName);
            if (targetValues != null) {
                for (String targetValue: targetValues) {
                    if (targetValue.equals(valueMap.getDefaultValue())) {
                        defaultIsValidValue = true;
                        break;
                    }
                }
            } else {
                defaultIsValidValue = true;
            }
            if (defaultIsValidValue) {
                // unmappedValues is still null here, which tells the caller that everything is
                // covered.
                return unmappedValues;
            }
        }

        List<String> valueList = new ArrayList<String>();
        for (FieldMappingValueMapEntry entry: valueMap.getEntries()) {
            valueList.add(entry.getSource());
        }

        if (valueMap.hasDefault() && valueMap.getDefaultValue() == null) {
            String[] targetValues = ((ReverseFieldMappingWizard) getWizard()).getOutputValues(targetFieldName);
            if (targetValues != null) {
                for (String targetValue: targetValues) {
                    // With a null default, input values that are also target values count as
                    // covered.
                    valueList.add(targetValue);
                }
            }
        }

        // A source without a fixed value list has no values to cover.
        String[] sourceValues = ((ReverseFieldMappingWizard) getWizard()).getInputValues(sourceFieldName);
        if (sourceValues != null) {
            for (String sourceValue: sourceValues) {
                if (!valueList.contains(sourceValue)) {
                    // The list is created only for the first uncovered value, so null keeps
                    // meaning "all covered".
                    if (unmappedValues == null) {
                        unmappedValues = new ArrayList<String>();
                    }
                    unmappedValues.add(sourceValue);
                }
            }
        }

        return unmappedValues;
    }

    /**
     * Clears any earlier error so that only the current state is reported. A broken mapping is
     * tested before a replacement, so its message wins when both apply. Rules that could not be
     * loaded leave the load error.
     */
    private boolean canFinish() {
        setErrorMessage(null);
        if (((ReverseFieldMappingWizard) getWizard()).isBrokenFieldMapping()) {
            setErrorMessage(Messages.EditFieldMappingWizardMainPage_17);
            return false;
        }
        if (((ReverseFieldMappingWizard) getWizard()).isReplacement()) {
            setErrorMessage("Field mapping cannot be reversed because it uses XSLT snippet as replacement for entire mapping.");
            return false;
        }
        if (((ReverseFieldMappingWizard) getWizard()).getCustomSnippetMappings() == null) {
            setErrorMessage(Messages.EditFieldMappingWizard_1);
            return false;
        }
        return true;
    }

    /**
     * The order follows buttonList, which means category order and then rule order. Hidden
     * constant and snippet rules never appear, even though their boxes exist.
     */
    public List<FieldMappingRule> getSelectedMappings() {
        List<FieldMappingRule> selectedMappings = new ArrayList<FieldMappingRule>();

        for (Button button: buttonList) {
            if (button.getSelection()) {
                selectedMappings.add((FieldMappingRule) button.getData());
            }
        }

        return selectedMappings;
    }

    /**
     * Saves the rule's source, target, type and whether it has a condition, then opens
     * MappingRuleWizard on the rule itself. After OK it reads the same rule object again and
     * compares it with the saved values to choose between a full rebuild and a check of the value
     * map.
     */
    private void editRule(HyperlinkEvent e) {
        ImageHyperlink link = (ImageHyperlink) e.getSource();
        FieldMappingRule fieldMapping = (FieldMappingRule) link.getData();
        List<FieldMappingValueMap> valueMapList = ((ReverseFieldMappingWizard) getWizard()).getFieldMappingValueMaps();
        String[] inputValues = ((ReverseFieldMappingWizard) getWizard()).getInputValues(fieldMapping.getSource());
        String[] outputValues = ((ReverseFieldMappingWizard) getWizard()).getOutputValues(fieldMapping.getTarget());
        List<String> inputTopLevelAttributes = ((ReverseFieldMappingWizard) getWizard()).getInputTopLevelAttributes();
        List<String> outputTopLevelAttributes = ((ReverseFieldMappingWizard) getWizard()).getOutputTopLevelAttributes();
        String[] allInputFieldsIncludingTopLevelAttributes = ((ReverseFieldMappingWizard) getWizard()).getInputFieldsIncludingTopLevelAttributes();
        String[] allOutputFieldsIncludingTopLevelAttributes = ((ReverseFieldMappingWizard) getWizard()).getOutputFieldsIncludingTopLevelAttributes();

        String sourceField = fieldMapping.getSource();
        String targetField = fieldMapping.getTarget();
        FieldMappingRuleType type = fieldMapping.getType();
        // A condition counts as present only when it is non-empty, so null and "" both mean
        // unconditional.
        boolean conditional = fieldMapping.getCondition() != null && fieldMapping.getCondition().length() > 0;

        MappingRuleWizard wizard = new MappingRuleWizard("Edit mapping rule for reverse field mapping.", (ReverseFieldMappingWizard) getWizard(), null, fieldMapping, new ArrayList<>(), valueMapList, inputValues, outputValues, allInputFieldsIncludingTopLevelAttributes, allOutputFieldsIncludingTopLevelAttributes, inputTopLevelAttributes, outputTopLevelAttributes, false, false);
        WizardDialog dialog = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard);

        // Cancel leaves the page and the rule's widgets as they were.
        if (dialog.open() == Window.OK) {

            boolean fieldChanged = false;
            // Null-aware comparison: for example, a source changed from "a" to null trips the
            // third branch, and one changed from "a" to "b" trips the fifth.
            if (sourceField == null && fieldMapping.getSource() != null) {
                fieldChanged = true;
            } else if (targetField == null && fieldMapping.getTarget() != null) {
                fieldChanged = true;
            } else if (sourceField != null && fieldMapping.getSource() == null) {
                fieldChanged = true;
            } else if (targetField != null && fieldMapping.getTarget() == null) {
                fieldChanged = true;
            } else if (fieldMapping.getSource() != null && !fieldMapping.getSource().equals(sourceField)) {
                fieldChanged = true;
            } else if (fieldMapping.getTarget() != null && !fieldMapping.getTarget().equals(targetField)) {
                fieldChanged = true;
            }
            boolean newConditional = fieldMapping.getCondition() != null && fieldMapping.getCondition().length() > 0;

            // A new field, a change of type or a condition added or removed may move the rule to
            // another category or change its row's shape, so every group is rebuilt. Otherwise
            // only the rule's warning and box are updated.
            if (fieldChanged || newConditional != conditional || !fieldMapping.getType().equals(type)) {

                // Ticks are saved by rule object before the old boxes are disposed, because the
                // rebuild creates new boxes.
                List<FieldMappingRule> selectedRules = new ArrayList<FieldMappingRule>();
                for (Button button: buttonList) {
                    if (button.getSelection()) {
                        selectedRules.add((FieldMappingRule) button.getData());
                    }
                }

                //refresh wizard
                ((ReverseFieldMappingWizard) getWizard()).refreshCategories();

                //refresh page
                disposeControls(outerContainer, false);
                // The rebuild clears buttonList and both maps and fills them from the refreshed
                // categories.
                createOuterContainerControls();
                outerContainer.layout(true);
                outerContainer.redraw();

                //keep button selection from before
                for (Button button: buttonList) {
                    // This overrides the start ticks set during the rebuild. A direct field rule
                    // that was not ticked before stays unticked, and a rule is matched through
                    // equals on the saved objects.
                    if (selectedRules.contains(button.getData())) {
                        button.setSelection(true);
                    } else {
                        button.setSelection(false);
                    }
                }
            } else {
                // For a rule without a value map row, the check finds no warning and returns true,
                // so the missing map entry is never used.
                if (!checkFieldMappingRule(selectButtonMap.get(link), link, fieldMapping)) {
                    selectButtonMap.get(link).setSelection(false);
                }
            }
        }

    }

    /**
     * Passes the wizard's value map object to ValueMapWizard. The check runs after the dialog
     * closes, whether by OK or by cancel, so it sees the map as it then stands.
     */
    private void editValueMap(HyperlinkEvent e) {
        ImageHyperlink link = (ImageHyperlink) e.getSource();
        FieldMappingRule fieldMapping = (FieldMappingRule) link.getData();
        FieldMappingValueMap valueMap = ((ReverseFieldMappingWizard) getWizard()).getValueMap(fieldMapping.getValueMap());
        String[] sourceValues = ((ReverseFieldMappingWizard) getWizard()).getInputValues(fieldMapping.getSource());
        String[] targetValues = ((ReverseFieldMappingWizard) getWizard()).getOutputValues(fieldMapping.getTarget());

        ValueMapWizard wizard = new ValueMapWizard("Edit value map for reverse field mapping.", null, valueMap, new ArrayList<>(), sourceValues, targetValues);

        WizardDialog dialog = new CustomWizardDialog(Display.getDefault().getActiveShell(), wizard);
        dialog.open();
        // A map that becomes reversible enables its box again through the check, but the box is
        // not ticked again; only a failing check changes the tick, by clearing it.
        if (!checkFieldMappingRule(selectButtonMap.get(link), link, fieldMapping)){
            selectButtonMap.get(link).setSelection(false);
        }
    }

    /**
     * Walks the child widgets depth first: each nested composite has its children disposed before
     * itself. With disposeParent false the top composite survives, so outerContainer stays the
     * scrolled content and can be filled again.
     */
    private void disposeControls(Composite parentComposite, boolean disposeParent) {
        for (Control control: parentComposite.getChildren()) {
            if (control instanceof Composite) {
                disposeControls((Composite) control, true);
            } else {
                control.dispose();
            }
        }
        if (disposeParent) {
            parentComposite.dispose();
        }
    }
}
