/* Stand-in for the host's TeamForge part (not the real product): the site provider of TeamForge sites. */
package com.galroto.ee;

import com.galroto.desktop.GalroToCredentialsStore;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

/**
 * Supplies the {@link SourceForgeSite} roots. Each site is a preference node of this bundle,
 * {@code sites/<description>}, with {@code url}, {@code user}, {@code savePassword} and
 * {@code showProjects}; the password is kept in the desktop's {@link GalroToCredentialsStore}.
 */
public class SourceForgeSiteProvider implements IGalroToSiteProvider {
    private static final String SLASH = "%slash%"; //$NON-NLS-1$
    private static final String DESCRIPTION = "description"; //$NON-NLS-1$
    private static final String URL = "url"; //$NON-NLS-1$
    private static final String USER = "user"; //$NON-NLS-1$
    private static final String PASSWORD = "password"; //$NON-NLS-1$
    private static final String SAVE_PASSWORD = "savePassword"; //$NON-NLS-1$
    private static final String SHOW_PROJECTS = "showProjects"; //$NON-NLS-1$

    private String text;

    /**
     * Ignores the id: nothing asks for it.
     */
    @Override
    public void setId(String id) {
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getText() {
        return text == null ? Messages.SourceForgeSiteProvider_name : text;
    }

    /**
     * Orders providers by text.
     */
    @Override
    public int compareTo(Object o) {
        return o instanceof IGalroToSiteProvider ? getText().compareTo(((IGalroToSiteProvider) o).getText()) : 0;
    }

    /**
     * Ignores the sites declared with the extension: this provider lists only stored sites.
     */
    @Override
    public void setPreconfiguredSites(PreconfiguredSite[] preconfiguredSites) {
    }

    @Override
    public IGalroToSite[] getSites() {
        List<IGalroToSite> sites = new ArrayList<>();
        try {
            Preferences parent = sitesNode();
            for (String name : parent.childrenNames()) {
                Preferences node = parent.node(name);
                SourceForgeSite site = new SourceForgeSite();
                site.setText(name.replaceAll(SLASH, "/")); //$NON-NLS-1$
                site.setSiteUrl(node.get(URL, "")); //$NON-NLS-1$
                site.setUser(node.get(USER, "")); //$NON-NLS-1$
                String password = GalroToCredentialsStore.getInstance().getPassword(
                        com.galroto.desktop.Activator.getAuthorizationNodeName(site.getSiteUrl(), site.getUser()), true);
                site.setPassword(password == null ? "" : password); //$NON-NLS-1$
                site.setShowProjects(node.get(SHOW_PROJECTS, SourceForgeSite.SHOW_MY));
                site.setNode(node);
                sites.add(site);
            }
        } catch (Exception e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        return sites.toArray(new IGalroToSite[0]);
    }

    @Override
    public boolean addSite(Properties properties) {
        return storeSite(properties) != null;
    }

    @Override
    public NewGalroToSiteWizardPage[] getNewSiteWizardPages() {
        return new NewGalroToSiteWizardPage[] { new NewSourceForgeSiteWizardPage() };
    }

    private SourceForgeSite storeSite(Properties properties) {
        SourceForgeSite site = new SourceForgeSite();
        site.setSiteUrl(properties.getProperty(URL));
        if (!site.validateUrl()) {
            MessageDialog.openError(Display.getDefault().getActiveShell(), Messages.SourceForgeSiteProvider_error,
                    Messages.SourceForgeSiteProvider_InvalidURL_Message);
            return null;
        }
        String name = properties.getProperty(DESCRIPTION, site.getSiteUrl().replaceAll("/", SLASH)); //$NON-NLS-1$
        site.setText(name.replaceAll(SLASH, "/")); //$NON-NLS-1$
        site.setUser(properties.getProperty(USER, "")); //$NON-NLS-1$
        site.setPassword(properties.getProperty(PASSWORD, "")); //$NON-NLS-1$
        boolean savePassword = !"false".equals(properties.getProperty(SAVE_PASSWORD)); //$NON-NLS-1$
        try {
            Preferences node = sitesNode().node(name);
            node.put(URL, site.getSiteUrl());
            node.put(USER, site.getUser());
            node.putBoolean(SAVE_PASSWORD, savePassword);
            node.put(SHOW_PROJECTS, site.getShowProjects());
            node.flush();
            site.setNode(node);
            GalroToCredentialsStore.getInstance().setPassword(
                    com.galroto.desktop.Activator.getAuthorizationNodeName(site.getSiteUrl(), site.getUser()),
                    site.getPassword(), savePassword);
        } catch (Exception e) {
            com.galroto.desktop.Activator.handleError(e);
        }
        return site;
    }

    private static Preferences sitesNode() {
        return InstanceScope.INSTANCE.getNode(Activator.PLUGIN_ID).node("sites"); //$NON-NLS-1$
    }
}
