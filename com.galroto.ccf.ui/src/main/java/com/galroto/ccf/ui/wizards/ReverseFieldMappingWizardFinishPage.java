package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMappingLandscapeTemplate;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.FieldMappingTemplateSite;
import com.galroto.ccf.ui.Messages;

import java.util.List;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Last page of {@link ReverseFieldMappingWizard}: store the reversed rules as a field mapping of
 * the opposite direction (only when a field mapping is reversed) or as a template, under which
 * name, and whether the new field mapping becomes the active one.
 */
public class ReverseFieldMappingWizardFinishPage extends WizardPage {

    private Button fieldMappingButton;
    private Button templateButton;
    private Button activateButton;
    private Text nameText;

    /**
     * Creates the page.
     */
    public ReverseFieldMappingWizardFinishPage() {
        super("finish", Messages.ReverseFieldMappingWizardFinishPage_0, //$NON-NLS-1$
                Activator.getDefault().getImageDescriptor(Activator.IMG_EDIT_FIELD_MAPPINGS_WIZBAN));
        setDescription(Messages.ReverseFieldMappingWizardFinishPage_1);
    }

    /**
     * Builds the choice, the name (prefilled with the reversed item's name) and the activate box.
     */
    public void createControl(Composite parent) {
        ReverseFieldMappingWizard wizard = (ReverseFieldMappingWizard) getWizard();
        boolean mapping = wizard.getCcfSite() instanceof FieldMappingSite;
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        Listener validator = e -> setPageComplete(canFinish());

        fieldMappingButton = createRadio(composite, Messages.ReverseFieldMappingWizardFinishPage_2, mapping);
        fieldMappingButton.setEnabled(mapping);
        activateButton = new Button(composite, SWT.CHECK);
        activateButton.setText(Messages.ReverseFieldMappingWizardFinishPage_3);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        data.horizontalIndent = 20;
        activateButton.setLayoutData(data);
        templateButton = createRadio(composite, Messages.ReverseFieldMappingWizardFinishPage_4, !mapping);

        new Label(composite, SWT.NONE).setText(Messages.ReverseFieldMappingWizardFinishPage_5);
        nameText = new Text(composite, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText.setText(mapping ? ((FieldMappingSite) wizard.getCcfSite()).getFieldMapping().getName()
                : ((FieldMappingTemplateSite) wizard.getCcfSite()).getFieldMappingTemplate().getName());

        fieldMappingButton.addListener(SWT.Selection, validator);
        templateButton.addListener(SWT.Selection, validator);
        nameText.addListener(SWT.Modify, validator);
        setPageComplete(canFinish());
        setControl(composite);
    }

    private Button createRadio(Composite parent, String text, boolean selected) {
        Button button = new Button(parent, SWT.RADIO);
        button.setText(text);
        button.setSelection(selected);
        GridData data = new GridData();
        data.horizontalSpan = 2;
        button.setLayoutData(data);
        return button;
    }

    /**
     * @return true to create a field mapping on the opposite direction, false for a template
     */
    public boolean isCreateFieldMapping() {
        return fieldMappingButton.getSelection();
    }

    /**
     * @return whether the new field mapping becomes the active one of its direction
     */
    public boolean isActivateFieldMapping() {
        return fieldMappingButton.getSelection() && activateButton.getSelection();
    }

    /**
     * @return the name of the new field mapping or template (trimmed); the page name until the
     *         control exists
     */
    @Override
    public String getName() {
        return nameText == null ? super.getName() : nameText.getText().trim();
    }

    /**
     * The name must be non-blank, of word characters and spaces, and unused among the field
     * mappings of the opposite direction or among the templates of the kind to be created.
     */
    private boolean canFinish() {
        activateButton.setEnabled(fieldMappingButton.getSelection());
        setErrorMessage(null);
        String name = nameText.getText().trim();
        if (name.length() == 0) {
            return false;
        }
        if (!Activator.isValid(name, Activator.REGEXP_TEMPLATE_NAME)) {
            setErrorMessage(Messages.NewFieldMappingWizardMainPage_6);
            return false;
        }
        ReverseFieldMappingWizard wizard = (ReverseFieldMappingWizard) getWizard();
        List<String> usedNames;
        String error;
        if (fieldMappingButton.getSelection()) {
            usedNames = wizard.getReverseMappingNames();
            error = Messages.NewFieldMappingWizardMainPage_7;
        } else {
            boolean landscapeTemplate = wizard.getCcfSite() instanceof FieldMappingTemplateSite
                    && ((FieldMappingTemplateSite) wizard.getCcfSite())
                            .getFieldMappingTemplate() instanceof FieldMappingLandscapeTemplate;
            usedNames = landscapeTemplate ? wizard.getConnectorTemplateNames() : wizard.getProjectTemplateNames();
            error = Messages.ReverseFieldMappingWizardFinishPage_6;
        }
        if (usedNames != null && usedNames.contains(name)) {
            setErrorMessage(error);
            return false;
        }
        return true;
    }
}
