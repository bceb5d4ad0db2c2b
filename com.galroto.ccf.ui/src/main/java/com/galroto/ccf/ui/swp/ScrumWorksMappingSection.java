/*
 * Lets the user pick a ScrumWorks product and a repository kind, turns them into the participant
 * repository id "Name(productId)-Kind" of a mapping direction, and picks the CCF core field
 * mapping template for that kind. getComposite must run first, since every other method except
 * getUpdatedFieldMapping uses its widgets or the client it stores. The chosen product lives in
 * productName and productId, set by setProduct either from the selection dialog or from an
 * existing repository id, while the kind is the combo's selection index into KINDS. Each user
 * change calls notifyPage so the project page can recheck completion.
 */
package com.galroto.ccf.ui.swp;

import com.danube.scrumworks.api2.client.Product;
import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Directions;
import com.galroto.ccf.api.model.FieldMapping;
import com.galroto.ccf.api.model.FieldMappingKind;
import com.galroto.ccf.api.model.FieldMappingScope;
import com.galroto.ccf.api.model.RepositoryMappingDirection;
import com.galroto.ccf.ui.MappingSection;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.swp.SWPMetaData.SWPType;
import com.galroto.ccf.ui.tf.TFSoapClient;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.ElementListSelectionDialog;

/**
 * Mapping section for ScrumWorks: a product, chosen from the server's products, and the kind of
 * repository (backlog items, tasks, products, releases or metadata). The repository id is
 * "Name(productId)-Kind". The field mapping is the CCF core template of the kind.
 */
public class ScrumWorksMappingSection extends MappingSection {

    /**
     * The combo items are added in this order, so combo index i always means KINDS[i];
     * initializeComposite and updateFields both rely on this.
     */
    private static final SWPType[] KINDS = { SWPType.PBI, SWPType.TASK, SWPType.PRODUCT,
            SWPType.RELEASE, SWPType.METADATA };

    /**
     * Kept from getComposite so that selectProduct can look up the ScrumWorks endpoint later.
     */
    private CcfMasterClient ccfMasterClient;
    private Text productText;
    private Combo kindCombo;
    private String productName;
    /**
     * Null until a product is set, which is how isPageComplete tells that no product has been
     * chosen yet.
     */
    private Long productId;

    /**
     * Builds the section. In change mode the product and kind are shown but cannot be changed.
     */
    public Composite getComposite(Composite parent, TFSoapClient tfClient,
            CcfMasterClient ccfClient, String scopedToProjectId, boolean changeMode) {
        this.ccfMasterClient = ccfClient;
        Group group = new Group(parent, SWT.NONE);
        // Three columns: label, field and button; the kind combo spans the last two so both rows
        // line up.
        group.setLayout(new GridLayout(3, false));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        group.setText(Messages.ScrumWorksMappingSection_1);

        new Label(group, SWT.NONE).setText(Messages.ScrumWorksMappingSection_3);
        productText = new Text(group, SWT.BORDER | SWT.READ_ONLY);
        productText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Button selectButton = new Button(group, SWT.PUSH);
        selectButton.setText(Messages.ScrumWorksMappingSection_4);
        selectButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                selectProduct();
            }
        });

        new Label(group, SWT.NONE).setText(Messages.MappingSection_0);
        kindCombo = new Combo(group, SWT.READ_ONLY);
        for (SWPType kind : KINDS) {
            // Labels are the suffixes made plural, e.g. PBI gives "PBIs" and TASK gives "Tasks",
            // while METADATA stays "MetaData".
            kindCombo.add(kind == SWPType.METADATA ? kind.toString() : kind + "s"); //$NON-NLS-1$
        }
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = 2;
        kindCombo.setLayoutData(data);
        kindCombo.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                notifyPage();
            }
        });
        // In change mode only the display is filled by initializeComposite, so the product and
        // kind cannot differ from the stored repository id.
        selectButton.setEnabled(!changeMode);
        kindCombo.setEnabled(!changeMode);
        return group;
    }

    /**
     * Lists the server's products and takes the one the user picks.
     */
    private void selectProduct() {
        // One-element arrays let the anonymous Runnable hand its result and any exception back,
        // because it can only capture final locals.
        final Product[][] products = new Product[1][];
        final Exception[] failure = new Exception[1];
        // BusyIndicator runs the Runnable synchronously on the UI thread with a busy cursor, so
        // both arrays are filled when it returns.
        BusyIndicator.showWhile(productText.getDisplay(), new Runnable() {
            public void run() {
                try {
                    ScrumWorksAPIService endpoint = ScrumWorksCcfParticipant.getScrumWorksEndpoint(ccfMasterClient);
                    if (endpoint != null) {
                        products[0] = endpoint.getProducts();
                    }
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        });
        if (failure[0] != null) {
            // Any failure clears the stored ScrumWorks credentials before the error is shown;
            // String.valueOf turns a null message into "null" rather than failing.
            ScrumWorksCcfParticipant.clearCredentials();
            MessageDialog.openError(productText.getShell(), Messages.ScrumWorksMappingSection_23,
                    String.valueOf(failure[0].getMessage()));
            return;
        }
        // A null endpoint leaves no products, and the method then returns without a message.
        if (products[0] == null) {
            return;
        }
        ElementListSelectionDialog dialog = new ElementListSelectionDialog(productText.getShell(),
                new LabelProvider() {
                    public String getText(Object element) {
                        Product product = (Product) element;
                        // Shown as name and id, e.g. "Foo(12)", the same form that setProduct puts
                        // in the text field.
                        return product.getName() + "(" + product.getId() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
                    }
                });
        dialog.setTitle(Messages.ScrumWorksSelectionDialog_0);
        dialog.setMessage(Messages.ScrumWorksSelectionDialog_2);
        dialog.setMultipleSelection(false);
        dialog.setElements(products[0]);
        // Cancelling keeps whatever product was chosen before.
        if (dialog.open() == Window.OK && dialog.getFirstResult() != null) {
            Product product = (Product) dialog.getFirstResult();
            setProduct(product.getName(), product.getId());
            notifyPage();
        }
    }

    /**
     * Shows the product and kind of the direction's participant repository id.
     */
    public void initializeComposite(RepositoryMappingDirection repositoryMappingDirection,
            int type, String scopedToProjectId) {
        String repositoryId = repositoryMappingDirection.getRepositoryMapping().getParticipantRepositoryId();
        Long id = ScrumWorksCcfParticipant.retrieveProductIdFromRepositoryId(repositoryId);
        if (id != null) {
            // The name is everything before the last "(", e.g. "Foo(12)-Task" gives "Foo"; the
            // product is left unset when no id can be read.
            setProduct(repositoryId.substring(0, repositoryId.lastIndexOf('(')), id);
        }
        // An UNKNOWN kind matches no entry of KINDS, so the combo keeps its previous selection.
        SWPType kind = SWPMetaData.retrieveSWPTypeFromRepositoryId(repositoryId);
        for (int i = 0; i < KINDS.length; i++) {
            if (KINDS[i] == kind) {
                kindCombo.select(i);
            }
        }
    }

    private void setProduct(String name, long id) {
        productName = name;
        productId = id;
        productText.setText(name + "(" + id + ")"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Complete once a product and a kind are chosen.
     */
    public boolean isPageComplete() {
        // The null check lets this be asked before getComposite has built the combo.
        return productId != null && kindCombo != null && kindCombo.getSelectionIndex() >= 0;
    }

    /**
     * Asks for a product when none is chosen.
     */
    public boolean validate(CcfMasterClient ccfClient, IGalroToSite site) {
        // Needs the composite, since the error dialog is parented to the product field's shell.
        if (!isPageComplete()) {
            MessageDialog.openError(productText.getShell(), Messages.ScrumWorksMappingSection_1,
                    Messages.ScrumWorksMappingSection_5);
            return false;
        }
        return true;
    }

    /**
     * ScrumWorks as the source: direction REVERSE.
     */
    public void updateSourceFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.REVERSE);
    }

    /**
     * ScrumWorks as the target: direction FORWARD.
     */
    public void updateTargetFields(RepositoryMappingDirection repositoryMappingDirection) {
        updateFields(repositoryMappingDirection, Directions.FORWARD);
    }

    private void updateFields(RepositoryMappingDirection repositoryMappingDirection, Directions direction) {
        repositoryMappingDirection.setDirection(direction);
        // For example product "Foo", id 12 and combo index 1 give "Foo(12)-Task"; a product and a
        // kind must already be chosen.
        repositoryMappingDirection.getRepositoryMapping().setParticipantRepositoryId(
                productName + "(" + productId + ")-" + KINDS[kindCombo.getSelectionIndex()]); //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns the CCF core field mapping named after the template of the direction's repository
     * kind: the active one, renamed if needed, when it is a CCF core mapping, else a new one. A
     * task direction keeps the flex-field template when it has it. Null for an unknown kind.
     * Works without the composite.
     */
    public FieldMapping getUpdatedFieldMapping(RepositoryMappingDirection direction) {
        // Reads only the direction's stored repository id, not the widgets, which is why no
        // composite is needed.
        SWPType type = SWPMetaData.retrieveSWPTypeFromRepositoryId(
                direction.getRepositoryMapping().getParticipantRepositoryId());
        FieldMapping active = direction.getActiveFieldMapping();
        String name;
        switch (type) {
        case PBI:
            name = ScrumWorksCcfParticipant.TEMPLATE_PBIS;
            break;
        case TASK:
            // The flex-field template is kept only when the active mapping already carries that
            // exact name; any other task mapping gets the plain tasks template.
            boolean flex = active != null
                    && ScrumWorksCcfParticipant.TEMPLATE_TASKS_FLEX_FIELD.equals(active.getName());
            name = flex ? ScrumWorksCcfParticipant.TEMPLATE_TASKS_FLEX_FIELD
                    : ScrumWorksCcfParticipant.TEMPLATE_TASKS;
            break;
        case PRODUCT:
            name = ScrumWorksCcfParticipant.TEMPLATE_PRODUCTS;
            break;
        case RELEASE:
            name = ScrumWorksCcfParticipant.TEMPLATE_RELEASES;
            break;
        case METADATA:
            name = ScrumWorksCcfParticipant.TEMPLATE_METADATA;
            break;
        default:
            // Unknown kinds return before the active mapping is touched.
            return null;
        }
        FieldMapping fieldMapping = active;
        // An active mapping outside the CCF core scope is left alone and a new custom XSLT core
        // mapping is created for the direction instead.
        if (fieldMapping == null || fieldMapping.getScope() != FieldMappingScope.CCF_CORE) {
            fieldMapping = new FieldMapping();
            fieldMapping.setParent(direction);
            fieldMapping.setScope(FieldMappingScope.CCF_CORE);
            fieldMapping.setKind(FieldMappingKind.CUSTOM_XSLT);
        }
        // Applied in both cases, so a reused core mapping is renamed in place to the template of
        // the current kind.
        fieldMapping.setName(name);
        return fieldMapping;
    }

    /**
     * Called after a product is picked or the kind changes, so the project page can update its
     * completion state.
     */
    private void notifyPage() {
        // not set yet while the page is being built
        if (getProjectPage() != null) {
            getProjectPage().setPageComplete();
        }
    }
}
