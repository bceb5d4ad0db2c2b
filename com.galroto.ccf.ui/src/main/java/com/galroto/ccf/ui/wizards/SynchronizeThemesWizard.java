package com.galroto.ccf.ui.wizards;

import com.danube.scrumworks.api2.client.ScrumWorksAPIService;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.RepositoryMappingDirectionSite;
import com.galroto.ccf.ui.swp.SWPMetaData;

import java.util.List;

/**
 * Makes the values of the mapping's TeamForge tracker field "Themes" match the themes of the
 * mapping's ScrumWorks product: the page lists the themes to add (checked) and the values to
 * remove (unchecked); finishing writes the field's new values.
 */
public class SynchronizeThemesWizard extends SynchronizeFieldWizard {

    /**
     * @param site the direction whose product and tracker are synchronized
     */
    public SynchronizeThemesWizard(RepositoryMappingDirectionSite site) {
        super(site, SWPMetaData.TrackerField.THEMES.getFieldName(), Messages.SynchronizeThemesWizard_4,
                Messages.SynchronizeThemesWizard_3, Messages.SynchronizeThemesWizard_2);
        setWindowTitle(Messages.SynchronizeThemesWizard_0);
    }

    /**
     * Returns the product's themes.
     */
    protected List<String> getProductValues(ScrumWorksAPIService endpoint, long productId) {
        return SWPMetaData.getThemeValues(endpoint, productId);
    }

    /**
     * Returns the themes page.
     */
    protected ChangesWizardPage createPage(String trackerId, String field, List<String> adds,
            List<String> removes) {
        ChangesWizardPage page = new ChangesWizardPage("themes", Messages.SynchronizeThemesWizardPage_1, //$NON-NLS-1$
                Messages.SynchronizeThemesWizardPage_2, Messages.SynchronizeThemesWizardPage_13);
        page.addInfo(Messages.SynchronizeThemesWizardPage_12, getProduct());
        page.addInfo(Messages.SynchronizeThemesWizardPage_11, trackerId);
        page.addInfo(Messages.SynchronizeThemesWizardPage_10, field);
        page.addList(Messages.SynchronizeThemesWizardPage_3, adds, true);
        page.addList(Messages.SynchronizeThemesWizardPage_4, removes, false);
        return page;
    }
}
