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
 * Makes the values of the mapping's TeamForge tracker field "Team/Sprint" match the sprints of the
 * mapping's ScrumWorks product, each "team start - end -- sprint" with the days in the ScrumWorks
 * system's time zone: the page lists the values to add (checked) and to remove (unchecked);
 * finishing writes the field's new values.
 */
public class SynchronizeTeamsSprintsWizard extends AbstractMappingWizard {

    private static final String FIELD = SWPMetaData.TrackerField.TEAM_SPRINT.getFieldName();

    private ChangesWizardPage page;
    private String trackerId;
    private List<String> fieldValues;

    /**
     * @param site the direction whose product and tracker are synchronized
     */
    public SynchronizeTeamsSprintsWizard(RepositoryMappingDirectionSite site) {
        super(site);
        setWindowTitle(Messages.SynchronizeTeamsSprintsWizard_0);
    }

    /**
     * Reads the sprints and the field's values and offers the differences.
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
                    error[0] = Messages.SynchronizeTeamsSprintsWizard_4;
                    return;
                }
                String timezone = getRepositoryMappingDirectionSite().getRepositoryMappingDirection()
                        .getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getTimezone();
                List<String> sprints = SWPMetaData.getTeamSprintValues(endpoint, productId, timezone);
                fieldValues = SWPMetaData.getFieldValues(getSoapClient(), trackerId, FIELD);
                if (fieldValues == null) {
                    error[0] = Messages.SynchronizeTeamsSprintsWizard_8;
                    return;
                }
                adds.addAll(sprints);
                adds.removeAll(fieldValues);
                removes.addAll(fieldValues);
                removes.removeAll(sprints);
            } catch (Exception e) {
                com.galroto.desktop.Activator.handleError(e);
                error[0] = Messages.SynchronizeTeamsSprintsWizard_4 + ": " + e.getMessage(); //$NON-NLS-1$
            }
        });
        page = new ChangesWizardPage("teamsSprints", Messages.SynchronizeTeamsSprintsWizardPage_1, //$NON-NLS-1$
                Messages.SynchronizeTeamsSprintsWizardPage_2, Messages.SynchronizeTeamsSprintsWizardPage_13);
        page.setErrorMessage(error[0]);
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_12, getProduct());
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_11, trackerId);
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_10, FIELD);
        page.addList(Messages.SynchronizeTeamsSprintsWizardPage_3, adds, true);
        page.addList(Messages.SynchronizeTeamsSprintsWizardPage_4, removes, false);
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
                monitor.beginTask(Messages.SynchronizeTeamsSprintsWizard_3, IProgressMonitor.UNKNOWN);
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
            MessageDialog.openError(getShell(), Messages.SynchronizeTeamsSprintsWizard_4, String.valueOf(cause.getMessage()));
            return false;
        }
        return true;
    }
}
