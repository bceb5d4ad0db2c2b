package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SWPMetaData;

import java.util.List;

/**
 * Makes the values of the mapping's TeamForge tracker field "Team/Sprint" match the sprints of the
 * mapping's ScrumWorks product, each "team start - end -- sprint" with the days in the ScrumWorks
 * system's time zone: the page lists the values to add (checked) and to remove (unchecked);
 * finishing writes the field's new values.
 */
public class SynchronizeTeamsSprintsWizard extends SynchronizeFieldWizard {

    /**
     * @param site the direction whose product and tracker are synchronized
     */
    public SynchronizeTeamsSprintsWizard(RepositoryMappingDirectionSite site) {
        super(site, SWPMetaData.TrackerField.TEAM_SPRINT.getFieldName(), Messages.SynchronizeTeamsSprintsWizard_4,
                Messages.SynchronizeTeamsSprintsWizard_8, Messages.SynchronizeTeamsSprintsWizard_3);
        setWindowTitle(Messages.SynchronizeTeamsSprintsWizard_0);
    }

    /**
     * Returns the product's sprints, with the days in the ScrumWorks system's time zone.
     */
    protected List<String> getProductValues(ScrumWorksAPIService endpoint, long productId) {
        String timezone = getRepositoryMappingDirectionSite().getRepositoryMappingDirection()
                .getRepositoryMapping().getExternalApp().getLandscape().getParticipant().getTimezone();
        return SWPMetaData.getTeamSprintValues(endpoint, productId, timezone);
    }

    /**
     * Returns the teams and sprints page.
     */
    protected ChangesWizardPage createPage(String trackerId, String field, List<String> adds,
            List<String> removes) {
        ChangesWizardPage page = new ChangesWizardPage("teamsSprints", Messages.SynchronizeTeamsSprintsWizardPage_1, //$NON-NLS-1$
                Messages.SynchronizeTeamsSprintsWizardPage_2, Messages.SynchronizeTeamsSprintsWizardPage_13);
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_12, getProduct());
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_11, trackerId);
        page.addInfo(Messages.SynchronizeTeamsSprintsWizardPage_10, field);
        page.addList(Messages.SynchronizeTeamsSprintsWizardPage_3, adds, true);
        page.addList(Messages.SynchronizeTeamsSprintsWizardPage_4, removes, false);
        return page;
    }
}
