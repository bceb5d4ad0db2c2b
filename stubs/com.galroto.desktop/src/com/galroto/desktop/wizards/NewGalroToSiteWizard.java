/* Stand-in for the host desktop plug-in's New Site wizard (not the real product): the main page,
 * then the chosen provider's pages; Finish adds the site through the provider. */
package com.galroto.desktop.wizards;

import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.Messages;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;

/**
 * Creates a site of one of the registered providers.
 */
public class NewGalroToSiteWizard extends Wizard {

    private final IGalroToSiteProvider[] providers;
    private final NewGalroToSiteWizardMainPage mainPage;
    private final Map<IGalroToSiteProvider, List<NewGalroToSiteWizardPage>> providerPages = new HashMap<IGalroToSiteProvider, List<NewGalroToSiteWizardPage>>();

    /**
     * @param providers the providers (at least one)
     */
    public NewGalroToSiteWizard(IGalroToSiteProvider[] providers) {
        this.providers = providers;
        this.mainPage = new NewGalroToSiteWizardMainPage(providers, providers[0]);
        setWindowTitle(Messages.NewGalroToSiteWizard_title);
    }

    @Override
    public void addPages() {
        addPage(mainPage);
        for (IGalroToSiteProvider provider : providers) {
            NewGalroToSiteWizardPage[] pages = provider.getNewSiteWizardPages();
            List<NewGalroToSiteWizardPage> list = Arrays.asList(pages == null ? new NewGalroToSiteWizardPage[0] : pages);
            for (NewGalroToSiteWizardPage page : list) {
                addPage(page);
            }
            providerPages.put(provider, list);
        }
    }

    private List<NewGalroToSiteWizardPage> currentPages() {
        return providerPages.get(mainPage.getProvider());
    }

    @Override
    public IWizardPage getNextPage(IWizardPage page) {
        List<NewGalroToSiteWizardPage> pages = currentPages();
        int index = page == mainPage ? 0 : pages.indexOf(page) + 1;
        if (index == 0 && page != mainPage || index >= pages.size()) {
            return null;
        }
        return pages.get(index);
    }

    @Override
    public IWizardPage getPreviousPage(IWizardPage page) {
        List<NewGalroToSiteWizardPage> pages = currentPages();
        int index = pages.indexOf(page);
        if (index < 0) {
            return null;
        }
        return index == 0 ? mainPage : pages.get(index - 1);
    }

    @Override
    public boolean canFinish() {
        if (!mainPage.isPageComplete()) {
            return false;
        }
        for (NewGalroToSiteWizardPage page : currentPages()) {
            if (!page.isPageComplete()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean performFinish() {
        IGalroToSiteProvider provider = mainPage.getProvider();
        Properties properties = mainPage.getProperties();
        for (NewGalroToSiteWizardPage page : currentPages()) {
            properties.putAll(page.getProperties());
        }
        boolean added;
        if (provider instanceof IGalroToSiteProvider2) {
            IGalroToSite site = ((IGalroToSiteProvider2) provider).addSite2(properties);
            added = site != null;
        } else {
            added = provider.addSite(properties);
        }
        if (added && GalroToSiteView.getView() != null) {
            GalroToSiteView.getView().refresh();
        }
        return added;
    }
}
