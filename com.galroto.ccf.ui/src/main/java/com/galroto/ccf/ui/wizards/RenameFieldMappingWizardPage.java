package com.galroto.ccf.ui.wizards;

import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.FieldMappingSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Page of {@link RenameFieldMappingWizard}: the new name of the field mapping.
 */
public class RenameFieldMappingWizardPage extends WizardPage {

    private Text nameText;

    /**
     * Creates the page.
     */
    public RenameFieldMappingWizardPage() {
        super("main", Messages.RenameFieldMappingWizardPage_1, //$NON-NLS-1$
                Activator.getDefault().getImageDescriptor(Activator.IMG_EDIT_FIELD_MAPPINGS_WIZBAN));
        setDescription(Messages.RenameFieldMappingWizardPage_2);
    }

    /**
     * Builds the name text, prefilled with the current name.
     */
    public void createControl(Composite parent) {
        Composite composite = new Composite(parent, SWT.NONE);
        composite.setLayout(new GridLayout(2, false));
        new Label(composite, SWT.NONE).setText(Messages.RenameFieldMappingWizardPage_3);
        nameText = new Text(composite, SWT.BORDER);
        nameText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        nameText.setText(getFieldMapping().getName());
        nameText.selectAll();
        nameText.addListener(SWT.Modify, e -> setPageComplete(canFinish()));
        setPageComplete(false);
        setControl(composite);
    }

    /**
     * @return the new name (trimmed); the page name until the control exists
     */
    @Override
    public String getName() {
        return nameText == null ? super.getName() : nameText.getText().trim();
    }

    private FieldMapping getFieldMapping() {
        return ((RenameFieldMappingWizard) getWizard()).getFieldMappingSite().getFieldMapping();
    }

    /**
     * The name must be non-blank, changed, of word characters and spaces, and not the name of
     * another field mapping of the same scope in the direction.
     */
    private boolean canFinish() {
        setErrorMessage(null);
        String name = nameText.getText().trim();
        FieldMapping fieldMapping = getFieldMapping();
        if (name.length() == 0 || name.equals(fieldMapping.getName())) {
            return false;
        }
        if (!Activator.isValid(name, Activator.REGEXP_TEMPLATE_NAME)) {
            setErrorMessage(Messages.RenameFieldMappingWizardPage_5);
            return false;
        }
        FieldMappingSite site = ((RenameFieldMappingWizard) getWizard()).getFieldMappingSite();
        for (IGalroToSite sibling : site.getParent().getChildren()) {
            if (sibling instanceof FieldMappingSite) {
                FieldMapping other = ((FieldMappingSite) sibling).getFieldMapping();
                if (other.getId() != fieldMapping.getId() && name.equals(other.getName())
                        && other.getScope().equals(fieldMapping.getScope())) {
                    setErrorMessage(Messages.RenameFieldMappingWizardPage_4);
                    return false;
                }
            }
        }
        return true;
    }
}
