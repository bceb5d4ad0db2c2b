package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SWPMetaData;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.widgets.Display;

/**
 * Makes the values of one of the mapping's TeamForge tracker fields match the values the
 * mapping's ScrumWorks product gives it: the page lists the values to add (checked) and to remove
 * (unchecked); finishing writes the field's new values.
 */
public abstract class SynchronizeFieldWizard extends AbstractMappingWizard {

    private final String field;
    private final String errorMessage;
    private final String noFieldMessage;
    private final String taskName;
    private ChangesWizardPage page;
    private String trackerId;
    private List<String> fieldValues;

    /**
     * @param site the direction whose product and tracker are synchronized
     * @param field the name of the tracker field
     * @param errorMessage shown when ScrumWorks or TeamForge cannot be read or written
     * @param noFieldMessage shown when the tracker has no such field
     * @param taskName shown while the field's values are written
     */
    protected SynchronizeFieldWizard(RepositoryMappingDirectionSite site, String field, String errorMessage,
            String noFieldMessage, String taskName) {
        super(site);
        this.field = field;
        this.errorMessage = errorMessage;
        this.noFieldMessage = noFieldMessage;
        this.taskName = taskName;
    }

    /**
     * Returns the values ScrumWorks gives the field for the product.
     */
    protected abstract List<String> getProductValues(ScrumWorksAPIService endpoint, long productId);

    /**
     * Returns the page showing the product, the tracker and the field, with the values to add
     * (checked) and the values to remove (unchecked).
     */
    protected abstract ChangesWizardPage createPage(String trackerId, String field, List<String> adds,
            List<String> removes);

    /**
     * Reads the product's values and the field's values and offers the differences.
     */
    public void addPages() {
        trackerId = Activator.getProjectOrTrackerId(getTracker());
        List<String> adds = new ArrayList<String>();
        List<String> removes = new ArrayList<String>();
        String[] error = new String[1];
        BusyIndicator.showWhile(Display.getCurrent(), () -> {
            try {
                ScrumWorksAPIService endpoint = getScrumWorksEndpoint();
                Long productId = getProductId();
                if (endpoint == null || productId == null || getSoapClient() == null) {
                    error[0] = errorMessage;
                    return;
                }
                List<String> productValues = getProductValues(endpoint, productId);
                fieldValues = SWPMetaData.getFieldValues(getSoapClient(), trackerId, field);
                if (fieldValues == null) {
                    error[0] = noFieldMessage;
                    return;
                }
                adds.addAll(productValues);
                adds.removeAll(fieldValues);
                removes.addAll(fieldValues);
                removes.removeAll(productValues);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                error[0] = errorMessage + ": " + e.getMessage(); //$NON-NLS-1$
            }
        });
        page = createPage(trackerId, field, adds, removes);
        page.setErrorMessage(error[0]);
        addPage(page);
    }

    /**
     * Writes the field's values without the checked removals and with the checked additions.
     */
    public boolean performFinish() {
        List<String> values = new ArrayList<String>(fieldValues);
        values.removeAll(page.getChecked(1));
        values.addAll(page.getChecked(0));
        try {
            getContainer().run(false, false, (IProgressMonitor monitor) -> {
                monitor.beginTask(taskName, IProgressMonitor.UNKNOWN);
                try {
                    SWPMetaData.setFieldValues(getSoapClient(), trackerId, field, values);
                } catch (Exception e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            com.galroto.desktop.Activator.handleError(cause);
            MessageDialog.openError(getShell(), errorMessage, String.valueOf(cause.getMessage()));
            return false;
        }
        return true;
    }
}
