package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.Messages;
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
 * Makes the values of the mapping's TeamForge tracker field "Themes" match the themes of the
 * mapping's ScrumWorks product: the page lists the themes to add (checked) and the values to
 * remove (unchecked); finishing writes the field's new values.
 */
public class SynchronizeThemesWizard extends AbstractMappingWizard {

    private static final String FIELD = SWPMetaData.TrackerField.THEMES.getFieldName();

    private ChangesWizardPage page;
    private String trackerId;
    private List<String> fieldValues;

    /**
     * @param site the direction whose product and tracker are synchronized
     */
    public SynchronizeThemesWizard(RepositoryMappingDirectionSite site) {
        super(site);
        setWindowTitle(Messages.SynchronizeThemesWizard_0);
    }

    /**
     * Reads the themes and the field's values and offers the differences.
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
                    error[0] = Messages.SynchronizeThemesWizard_4;
                    return;
                }
                List<String> themes = SWPMetaData.getThemeValues(endpoint, productId);
                fieldValues = SWPMetaData.getFieldValues(getSoapClient(), trackerId, FIELD);
                if (fieldValues == null) {
                    error[0] = Messages.SynchronizeThemesWizard_3;
                    return;
                }
                adds.addAll(themes);
                adds.removeAll(fieldValues);
                removes.addAll(fieldValues);
                removes.removeAll(themes);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                error[0] = Messages.SynchronizeThemesWizard_4 + ": " + e.getMessage(); //$NON-NLS-1$
            }
        });
        page = new ChangesWizardPage("themes", Messages.SynchronizeThemesWizardPage_1, //$NON-NLS-1$
                Messages.SynchronizeThemesWizardPage_2, Messages.SynchronizeThemesWizardPage_13);
        page.setErrorMessage(error[0]);
        page.addInfo(Messages.SynchronizeThemesWizardPage_12, getProduct());
        page.addInfo(Messages.SynchronizeThemesWizardPage_11, trackerId);
        page.addInfo(Messages.SynchronizeThemesWizardPage_10, FIELD);
        page.addList(Messages.SynchronizeThemesWizardPage_3, adds, true);
        page.addList(Messages.SynchronizeThemesWizardPage_4, removes, false);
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
                monitor.beginTask(Messages.SynchronizeThemesWizard_2, IProgressMonitor.UNKNOWN);
                try {
                    SWPMetaData.setFieldValues(getSoapClient(), trackerId, FIELD, values);
                } catch (Exception e) {
                    throw new InvocationTargetException(e);
                } finally {
                    monitor.done();
                }
            });
        } catch (Exception e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            com.galroto.desktop.Activator.handleError(cause);
            MessageDialog.openError(getShell(), Messages.SynchronizeThemesWizard_4, String.valueOf(cause.getMessage()));
            return false;
        }
        return true;
    }
}
