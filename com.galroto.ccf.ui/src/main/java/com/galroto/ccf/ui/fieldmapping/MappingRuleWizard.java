package com.galroto.ccf.ui.fieldmapping;

import com.galroto.ccf.api.model.FieldMappingRule;
import com.galroto.ccf.api.model.FieldMappingRuleType;
import com.galroto.ccf.api.model.FieldMappingValueMap;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.wizards.CustomWizardDialog;

import java.util.List;

import org.eclipse.jface.window.Window;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Wizard that creates a mapping rule or edits one in place: a page to choose the kind (field,
 * constant, value map or XSLT snippet) with name, description and condition, then one page with
 * the kind's details. A condition turns field, constant and value map rules into their
 * conditional types.
 */
public class MappingRuleWizard extends Wizard {

    private static final int FIELD = 0;
    private static final int CONSTANT = 1;
    private static final int VALUE_MAP = 2;
    private static final int SNIPPET = 3;

    /** The image of each kind, in the order of the kind constants. */
    static final String[] KIND_IMAGES = { Activator.IMG_MAPPING_RULE_FIELD, Activator.IMG_MAPPING_RULE_CONSTANT,
            Activator.IMG_MAPPING_RULE_VALUE_MAP, Activator.IMG_MAPPING_RULE_XSLT_SNIPPET };

    private final String message;
    private final IValueProvider valueProvider;
    private final FieldMappingSite fieldMappingSite;
    private FieldMappingRule rule;
    private final List<FieldMappingRule> existingRules;
    private final List<FieldMappingValueMap> valueMaps;
    private final String[] sourceValues;
    private final String[] targetValues;
    private final String[] sourceFields;
    private final String[] targetFields;
    private final List<String> sourceTopLevelAttributes;
    private final List<String> targetTopLevelAttributes;
    private final boolean allowConstant;
    private final boolean allowSnippet;

    private MainPage mainPage;
    private FieldPage fieldPage;
    private ValueMapPage valueMapPage;
    private ConstantPage constantPage;
    private SnippetPage snippetPage;

    /**
     * @param message the message shown on the pages, null for the pages' own
     * @param valueProvider gives the selectable values of a source or target field, may be null
     * @param fieldMappingSite the edited field mapping, handed to the value map wizard, may be null
     * @param rule the rule to edit in place, null to create one (see {@link #getRule()})
     * @param existingRules the other rules of the mapping; unconditional rules may not share a target
     * @param valueMaps the value maps of the mapping; new ones are added to this list
     * @param sourceValues the selectable values of the rule's source field, or null
     * @param targetValues the selectable values of the rule's target field, or null
     * @param sourceFields the source fields, top-level attributes included
     * @param targetFields the target fields, top-level attributes included
     * @param sourceTopLevelAttributes the source fields that are top-level attributes
     * @param targetTopLevelAttributes the target fields that are top-level attributes
     * @param allowConstant whether the rule may become a constant rule
     * @param allowSnippet whether the rule may become an XSLT snippet
     */
    public MappingRuleWizard(String message, IValueProvider valueProvider, FieldMappingSite fieldMappingSite,
            FieldMappingRule rule, List<FieldMappingRule> existingRules, List<FieldMappingValueMap> valueMaps,
            String[] sourceValues, String[] targetValues, String[] sourceFields, String[] targetFields,
            List<String> sourceTopLevelAttributes, List<String> targetTopLevelAttributes, boolean allowConstant,
            boolean allowSnippet) {
        this.message = message;
        this.valueProvider = valueProvider;
        this.fieldMappingSite = fieldMappingSite;
        this.rule = rule;
        this.existingRules = existingRules;
        this.valueMaps = valueMaps;
        this.sourceValues = sourceValues;
        this.targetValues = targetValues;
        this.sourceFields = sourceFields == null ? new String[0] : sourceFields;
        this.targetFields = targetFields == null ? new String[0] : targetFields;
        this.sourceTopLevelAttributes = sourceTopLevelAttributes;
        this.targetTopLevelAttributes = targetTopLevelAttributes;
        this.allowConstant = allowConstant;
        this.allowSnippet = allowSnippet;
    }

    /**
     * Adds the main page and the four detail pages.
     */
    @Override
    public void addPages() {
        setWindowTitle(rule == null ? Messages.MappingRuleWizard_0 : Messages.MappingRuleWizard_1);
        mainPage = new MainPage();
        fieldPage = new FieldPage();
        valueMapPage = new ValueMapPage();
        constantPage = new ConstantPage();
        snippetPage = new SnippetPage();
        addPage(mainPage);
        addPage(fieldPage);
        addPage(valueMapPage);
        addPage(constantPage);
        addPage(snippetPage);
    }

    /**
     * After the main page comes the chosen kind's page; a value map rule has its value map page
     * after the field page.
     */
    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        int kind = mainPage.getKind();
        if (page == mainPage) {
            switch (kind) {
            case CONSTANT:
                return constantPage;
            case SNIPPET:
                return snippetPage;
            default:
                return fieldPage;
            }
        }
        if (page == fieldPage && kind == VALUE_MAP) {
            return valueMapPage;
        }
        return null;
    }

    /**
     * @return whether the main page and the pages of the chosen kind are complete
     */
    @Override
    public boolean canFinish() {
        if (!mainPage.isPageComplete()) {
            return false;
        }
        switch (mainPage.getKind()) {
        case FIELD:
            return fieldPage.isPageComplete();
        case VALUE_MAP:
            return fieldPage.isPageComplete() && valueMapPage.isPageComplete();
        case CONSTANT:
            return constantPage.isPageComplete();
        default:
            return snippetPage.isPageComplete();
        }
    }

    /**
     * Writes the pages' choices into the edited rule, or into a new one.
     */
    @Override
    public boolean performFinish() {
        FieldMappingRule result = rule == null ? new FieldMappingRule() : rule;
        int kind = mainPage.getKind();
        String condition = kind == SNIPPET ? null : mainPage.getCondition();
        result.setName(blankToNull(mainPage.nameText.getText()));
        result.setDescription(blankToNull(mainPage.descriptionText.getText()));
        result.setCondition(condition);
        String source = null;
        String target = null;
        String valueMap = null;
        String xmlContent = null;
        FieldMappingRuleType type;
        if (kind == FIELD || kind == VALUE_MAP) {
            source = fieldPage.sourceCombo.getText();
            target = fieldPage.targetCombo.getText();
            if (kind == FIELD) {
                type = condition == null ? FieldMappingRuleType.DIRECT_FIELD : FieldMappingRuleType.CONDITIONAL_FIELD;
            } else {
                valueMap = valueMapPage.valueMapCombo.getText();
                type = condition == null ? FieldMappingRuleType.DIRECT_VALUE_MAP
                        : FieldMappingRuleType.CONDITIONAL_VALUE_MAP;
            }
        } else if (kind == CONSTANT) {
            target = constantPage.targetCombo.getText();
            xmlContent = constantPage.valueText.getText();
            type = condition == null ? FieldMappingRuleType.DIRECT_CONSTANT : FieldMappingRuleType.CONDITIONAL_CONSTANT;
        } else {
            xmlContent = snippetPage.snippetText.getText();
            type = FieldMappingRuleType.CUSTOM_XSLT_SNIPPET;
        }
        result.setType(type);
        result.setSource(source);
        result.setSourceIsTopLevelAttribute(source != null && sourceTopLevelAttributes != null
                && sourceTopLevelAttributes.contains(source));
        result.setTarget(target);
        result.setTargetIsTopLevelAttribute(target != null && targetTopLevelAttributes != null
                && targetTopLevelAttributes.contains(target));
        result.setValueMap(valueMap);
        result.setXmlContent(xmlContent);
        rule = result;
        return true;
    }

    /**
     * @return the edited rule; after finishing a new rule, the created one
     */
    public FieldMappingRule getRule() {
        return rule;
    }

    /** Re-checks every page, since the condition and kind on the main page affect the others. */
    private void validatePages() {
        if (mainPage == null) {
            return;
        }
        mainPage.validate();
        fieldPage.validate();
        valueMapPage.validate();
        constantPage.validate();
        snippetPage.validate();
        if (getContainer() != null && getContainer().getCurrentPage() != null) {
            getContainer().updateButtons();
        }
    }

    /**
     * @return an error message when an unconditional rule already writes the target, else null
     */
    private String checkTarget(String target) {
        if (mainPage.getCondition() != null || existingRules == null) {
            return null;
        }
        for (FieldMappingRule other : existingRules) {
            FieldMappingRuleType type = other.getType();
            if (other != rule && target.equals(other.getTarget()) && (FieldMappingRuleType.DIRECT_FIELD.equals(type)
                    || FieldMappingRuleType.DIRECT_CONSTANT.equals(type)
                    || FieldMappingRuleType.DIRECT_VALUE_MAP.equals(type))) {
                return Messages.MappingRuleWizard_41;
            }
        }
        return null;
    }

    /** Selectable values of a source field: from the value provider, else the given ones. */
    private String[] getSourceValues(String source) {
        if (valueProvider != null) {
            return valueProvider.getInputValues(source);
        }
        return rule != null && source.equals(rule.getSource()) ? sourceValues : null;
    }

    private String[] getTargetValues(String target) {
        if (valueProvider != null) {
            return valueProvider.getOutputValues(target);
        }
        return rule != null && target.equals(rule.getTarget()) ? targetValues : null;
    }

    /**
     * @return the label of each kind, in the order of the kind constants
     */
    static String[] getKindLabels() {
        return new String[] { Messages.MappingRuleWizardMainPage_6, Messages.MappingRuleWizardMainPage_7,
                Messages.MappingRuleWizardMainPage_8, Messages.MappingRuleWizardMainPage_9 };
    }

    /**
     * @return the kind of rules of the type; field for every type that is no constant, value map
     *         or snippet type
     */
    static int getRuleKind(FieldMappingRuleType type) {
        switch (type) {
        case DIRECT_CONSTANT:
        case CONDITIONAL_CONSTANT:
            return CONSTANT;
        case DIRECT_VALUE_MAP:
        case CONDITIONAL_VALUE_MAP:
            return VALUE_MAP;
        case CUSTOM_XSLT_SNIPPET:
            return SNIPPET;
        default:
            return FIELD;
        }
    }

    private static String blankToNull(String text) {
        return text == null || text.trim().length() == 0 ? null : text.trim();
    }

    private static String text(String value) {
        return value == null ? "" : value; //$NON-NLS-1$
    }

    private static Composite createComposite(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        return composite;
    }

    private static Combo createCombo(Composite parent, String label, String[] items, String value) {
        new Label(parent, SWT.NONE).setText(label);
        Combo combo = new Combo(parent, SWT.READ_ONLY);
        combo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        combo.setItems(items);
        if (value != null) {
            combo.setText(value);
        }
        return combo;
    }

    private static Text createText(Composite parent, String label, String value, int style) {
        new Label(parent, SWT.NONE).setText(label);
        Text text = new Text(parent, SWT.BORDER | style);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        if ((style & SWT.MULTI) != 0) {
            data = new GridData(GridData.FILL_BOTH);
            data.heightHint = 150;
        }
        text.setLayoutData(data);
        text.setText(text(value));
        return text;
    }

    /** Base of the pages: title, wizard banner and the wizard's message. */
    private abstract class RulePage extends WizardPage {
        RulePage(String name, String title, String description) {
            super(name, title, Activator.getDefault().getImageDescriptor(Activator.IMG_EDIT_FIELD_MAPPINGS_WIZBAN));
            setDescription(message != null ? message : description);
        }

        /** Sets the control and validates all pages. */
        void done(Composite composite) {
            setControl(composite);
            validatePages();
        }

        /** Sets the page's completeness and error from the current input. */
        abstract void validate();

        /** Shows the error, if any; complete when filled in and without error. */
        void complete(boolean filled, String error) {
            setErrorMessage(error);
            setPageComplete(filled && error == null);
        }
    }

    /** Kind, name, description and condition. */
    private class MainPage extends RulePage {
        private Button[] kindButtons;
        Text nameText;
        Text descriptionText;
        private Text conditionText;

        MainPage() {
            super("main", Messages.MappingRuleWizardMainPage_2, Messages.MappingRuleWizardMainPage_3); //$NON-NLS-1$
        }

        public void createControl(Composite parent) {
            Composite composite = createComposite(parent);
            Listener validator = e -> validatePages();
            String[] labels = getKindLabels();
            int kind = getInitialKind();
            kindButtons = new Button[labels.length];
            for (int i = 0; i < labels.length; i++) {
                kindButtons[i] = new Button(composite, SWT.RADIO);
                kindButtons[i].setText(labels[i]);
                kindButtons[i].setImage(Activator.getDefault().getImage(KIND_IMAGES[i]));
                GridData data = new GridData();
                data.horizontalSpan = 2;
                kindButtons[i].setLayoutData(data);
                kindButtons[i].setSelection(i == kind);
                kindButtons[i].setEnabled(i == kind || (i == CONSTANT ? allowConstant : i != SNIPPET || allowSnippet));
                kindButtons[i].addListener(SWT.Selection, validator);
            }
            nameText = createText(composite, Messages.MappingRuleWizardMainPage_4, rule == null ? null : rule.getName(),
                    SWT.NONE);
            descriptionText = createText(composite, Messages.MappingRuleWizardMainPage_5,
                    rule == null ? null : rule.getDescription(), SWT.NONE);
            conditionText = createText(composite, Messages.MappingRuleWizardMainPage_11,
                    rule == null ? null : rule.getCondition(), SWT.NONE);
            nameText.addListener(SWT.Modify, validator);
            conditionText.addListener(SWT.Modify, validator);
            done(composite);
        }

        private int getInitialKind() {
            return rule == null || rule.getType() == null ? FIELD : getRuleKind(rule.getType());
        }

        int getKind() {
            if (kindButtons == null) {
                return getInitialKind();
            }
            for (int i = 0; i < kindButtons.length; i++) {
                if (kindButtons[i].getSelection()) {
                    return i;
                }
            }
            return FIELD;
        }

        String getCondition() {
            return conditionText == null ? blankToNull(rule == null ? null : rule.getCondition())
                    : blankToNull(conditionText.getText());
        }

        void validate() {
            if (nameText == null) {
                return;
            }
            conditionText.setEnabled(getKind() != SNIPPET);
            complete(true, getKind() == SNIPPET && nameText.getText().trim().length() == 0
                    ? Messages.MappingRuleWizardMainPage_10 : null);
        }
    }

    /** Source and target field of field and value map rules. */
    private class FieldPage extends RulePage {
        Combo sourceCombo;
        Combo targetCombo;

        FieldPage() {
            super("field", Messages.MappingRuleWizardFieldMappingPage_1, Messages.MappingRuleWizardFieldMappingPage_2); //$NON-NLS-1$
        }

        public void createControl(Composite parent) {
            Composite composite = createComposite(parent);
            Listener validator = e -> validatePages();
            sourceCombo = createCombo(composite, Messages.MappingRuleWizardFieldMappingPage_3, sourceFields,
                    rule == null ? null : rule.getSource());
            targetCombo = createCombo(composite, Messages.MappingRuleWizardFieldMappingPage_4, targetFields,
                    rule == null ? null : rule.getTarget());
            sourceCombo.addListener(SWT.Selection, validator);
            targetCombo.addListener(SWT.Selection, validator);
            done(composite);
        }

        void validate() {
            if (sourceCombo == null) {
                return;
            }
            boolean filled = sourceCombo.getText().length() > 0 && targetCombo.getText().length() > 0;
            complete(filled, filled ? checkTarget(targetCombo.getText()) : null);
        }
    }

    /** Value map of value map rules, with new and edit through the value map wizard. */
    private class ValueMapPage extends RulePage {
        Combo valueMapCombo;
        private Button editButton;

        ValueMapPage() {
            super("valueMap", Messages.MappingRuleWizardValueMapPage_1, Messages.MappingRuleWizardValueMapPage_2); //$NON-NLS-1$
        }

        public void createControl(Composite parent) {
            Composite composite = createComposite(parent);
            ((GridLayout) composite.getLayout()).numColumns = 4;
            valueMapCombo = createCombo(composite, Messages.MappingRuleWizardValueMapPage_3, new String[0],
                    null);
            fillValueMaps(rule == null ? null : rule.getValueMap());
            Button newButton = new Button(composite, SWT.PUSH);
            newButton.setText(Messages.MappingRuleWizardValueMapPage_4);
            editButton = new Button(composite, SWT.PUSH);
            editButton.setText(Messages.MappingRuleWizardValueMapPage_5);
            newButton.addListener(SWT.Selection, e -> openValueMapWizard(null));
            editButton.addListener(SWT.Selection, e -> openValueMapWizard(getSelectedValueMap()));
            valueMapCombo.addListener(SWT.Selection, e -> validatePages());
            done(composite);
        }

        private void fillValueMaps(String selection) {
            valueMapCombo.removeAll();
            for (FieldMappingValueMap valueMap : valueMaps) {
                valueMapCombo.add(valueMap.getName());
            }
            if (selection != null) {
                valueMapCombo.setText(selection);
            }
        }

        private FieldMappingValueMap getSelectedValueMap() {
            for (FieldMappingValueMap valueMap : valueMaps) {
                if (valueMap.getName() != null && valueMap.getName().equals(valueMapCombo.getText())) {
                    return valueMap;
                }
            }
            return null;
        }

        /** Creates (valueMap null) or edits a value map; a new one joins the mapping's list. */
        private void openValueMapWizard(FieldMappingValueMap valueMap) {
            String source = fieldPage.sourceCombo.getText();
            String target = fieldPage.targetCombo.getText();
            ValueMapWizard wizard = new ValueMapWizard(message, fieldMappingSite, valueMap, valueMaps,
                    getSourceValues(source), getTargetValues(target));
            if (new CustomWizardDialog(getShell(), wizard).open() == Window.OK) {
                if (valueMap == null) {
                    valueMaps.add(wizard.getValueMap());
                }
                fillValueMaps(wizard.getValueMap().getName());
                validatePages();
            }
        }

        void validate() {
            if (valueMapCombo == null) {
                return;
            }
            editButton.setEnabled(getSelectedValueMap() != null);
            complete(getSelectedValueMap() != null, null);
        }
    }

    /** Target field and value of constant rules. */
    private class ConstantPage extends RulePage {
        Combo targetCombo;
        Text valueText;

        ConstantPage() {
            super("constant", Messages.MappingRuleWizardConstantPage_1, Messages.MappingRuleWizardConstantPage_2); //$NON-NLS-1$
        }

        public void createControl(Composite parent) {
            Composite composite = createComposite(parent);
            Listener validator = e -> validatePages();
            targetCombo = createCombo(composite, Messages.MappingRuleWizardConstantPage_5, targetFields,
                    rule == null ? null : rule.getTarget());
            valueText = createText(composite, Messages.MappingRuleWizardConstantPage_4,
                    rule == null ? null : rule.getXmlContent(), SWT.NONE);
            targetCombo.addListener(SWT.Selection, validator);
            valueText.addListener(SWT.Modify, validator);
            done(composite);
        }

        void validate() {
            if (targetCombo == null) {
                return;
            }
            if (targetCombo.getText().length() == 0) {
                complete(false, null);
            } else if (valueText.getText().length() == 0) {
                complete(true, Messages.MappingRuleWizardConstantPage_6);
            } else {
                complete(true, checkTarget(targetCombo.getText()));
            }
        }
    }

    /** XSLT snippet, with the source fields to insert as XPath. */
    private class SnippetPage extends RulePage {
        Text snippetText;

        SnippetPage() {
            super("snippet", Messages.MappingRuleWizardSnippetPage_2, Messages.MappingRuleWizardSnippetPage_3); //$NON-NLS-1$
        }

        public void createControl(Composite parent) {
            Composite composite = createComposite(parent);
            snippetText = createText(composite, Messages.MappingRuleWizardSnippetPage_4,
                    rule == null || rule.getType() != FieldMappingRuleType.CUSTOM_XSLT_SNIPPET ? null
                            : rule.getXmlContent(), SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
            final Combo fieldCombo = createCombo(composite, Messages.MappingRuleWizardSnippetPage_5, sourceFields,
                    null);
            Button insertButton = new Button(composite, SWT.PUSH);
            insertButton.setText(Messages.MappingRuleWizardSnippetPage_6);
            insertButton.addListener(SWT.Selection, e -> {
                String field = fieldCombo.getText();
                if (field.length() > 0) {
                    boolean attribute = sourceTopLevelAttributes != null && sourceTopLevelAttributes.contains(field);
                    snippetText.insert(attribute ? "@" + field : "field[@fieldName='" + field + "']"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
            });
            snippetText.addListener(SWT.Modify, e -> validatePages());
            done(composite);
        }

        void validate() {
            if (snippetText == null) {
                return;
            }
            complete(true, snippetText.getText().trim().length() == 0 ? Messages.MappingRuleWizardSnippetPage_7 : null);
        }
    }
}
