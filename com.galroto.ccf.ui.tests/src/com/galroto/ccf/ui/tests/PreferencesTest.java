/*
 * Drives the plug-in's preference dialogs through their widgets and checks what they change. The
 * connector page's timeout and compression must reach the static settings of CcfMasterClient, and
 * the hospital count suffix must leave the sites tree. The console page must store its polling and
 * line values, and a change of the non-proxied hosts must make a landscape site hand out a new
 * master client. Each test opens a non-blocking dialog with open and closes it with pressOk, so
 * the test thread keeps control. tearDown resets every key in KEYS and pushes the default timeout
 * and compression back into CcfMasterClient, because those settings are static.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.node;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.List;

import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferencePage;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.After;
import org.junit.Test;
import org.osgi.framework.BundleContext;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.model.HospitalEntry;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfRepositoryMappingsSite;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.preferences.CcfPreferencePage;
import com.galroto.desktop.views.GalroToSiteView;

/**
 * J44, J45 and J51: the plug-in's preference pages, opened as Window ▸ Preferences opens them, and
 * the proxy settings.
 */
public class PreferencesTest {

    /**
     * The keys the tests may change; tearDown resets exactly these, so a key a new test writes has
     * to be listed here or its value carries over into later tests.
     */
    private static final String[] KEYS = { "pref_socket_timeout", "use_http_compression", "pref_show_hospital_count", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        "pref_polling_active", "pref_max_lines" }; //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * The tests read this store after OK to see what the console page saved, and tearDown resets
     * it.
     */
    private final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    private final SiteTestSupport support = new SiteTestSupport();

    @After
    public void tearDown() throws Throwable {
        for (String key : KEYS) {
            store.setToDefault(key);
        }
        // The preference holds seconds while the client takes milliseconds, which is why 45 typed
        // into the page is checked as 45000 below.
        CcfMasterClient.setSocketTimeout(store.getInt("pref_socket_timeout") * 1000); //$NON-NLS-1$
        CcfMasterClient.setUseHttpCompression(store.getBoolean("use_http_compression")); //$NON-NLS-1$
        support.finish();
    }

    /** J44: the timeout and compression go to the master clients, the hospital counts leave the tree. */
    @Test
    public void connectorPreferencesApplyToTheClientsAndTheSitesTree() throws Exception {
        // nanoTime makes the master URL and the site name unique per run, so this test's master
        // data and tree node do not collide with those of another test.
        String url = "http://preferences" + System.nanoTime() + ".test/ccf"; //$NON-NLS-1$ //$NON-NLS-2$
        MasterData data = new MasterData();
        Landscape landscape = new Landscape();
        landscape.setName("Preferences"); //$NON-NLS-1$
        landscape.setTeamForge(participant("TF", "TF")); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(participant("QC", "QC")); //$NON-NLS-1$ //$NON-NLS-2$
        data.getLandscapes().add(landscape);
        // A single hospital entry makes the mappings node show the suffix " (1)", which the last
        // check expects to vanish once the count preference is off.
        data.getHospitalEntries().add(new HospitalEntry());
        SiteTestSupport.writeMaster(url, data);
        String name = "Preferences " + System.nanoTime(); //$NON-NLS-1$
        support.storeSite(name, url);
        GalroToSiteView view = (GalroToSiteView) PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage()
                .showView(GalroToSiteView.ID);
        view.refresh();
        TreeViewer viewer = view.getTreeViewer();
        // node looks up a child of the given parent (null for the top level) that matches the
        // predicate; the landscape is found by its unique name, then its mappings node with the
        // count appended.
        Object root = node(viewer, null, o -> o instanceof CcfLandscapeSite && name.equals(((CcfLandscapeSite) o).getText()));
        node(viewer, root, o -> o instanceof CcfRepositoryMappingsSite
                && (Messages.RepositoryMappingsSite_0 + " (1)").equals(((CcfRepositoryMappingsSite) o).getText())); //$NON-NLS-1$

        PreferenceDialog dialog = open(CcfPreferencePage.ID);
        Composite page = (Composite) ((IPreferencePage) dialog.getSelectedPage()).getControl();
        // Index 1 depends on the order of the page's text fields; the value is in seconds.
        find(page, Text.class).get(1).setText("45"); //$NON-NLS-1$
        // Each press toggles a check box; the asserts below expect compression off and the
        // hospital count gone after OK.
        press(button(page, Messages.CcfPreferencePage_4));
        press(button(page, Messages.CcfPreferencePage_2));
        pressOk(dialog);

        // 45 seconds from the page times 1000 gives 45000 milliseconds on the client.
        assertEquals(45000, CcfMasterClient.getSocketTimeout());
        assertFalse(CcfMasterClient.isUseHttpCompression());
        // The same tree node now carries the bare label, so applying the page refreshed the sites
        // tree.
        node(viewer, root, o -> o instanceof CcfRepositoryMappingsSite
                && Messages.RepositoryMappingsSite_0.equals(((CcfRepositoryMappingsSite) o).getText()));
    }

    /** J45: switching polling off disables its interval; the values are stored on OK. */
    @Test
    public void consolePreferencesAreStored() throws Exception {
        PreferenceDialog dialog = open("com.galroto.ccf.ui.preferences.console"); //$NON-NLS-1$
        Composite page = (Composite) ((IPreferencePage) dialog.getSelectedPage()).getControl();
        List<Text> texts = find(page, Text.class);
        // Turning polling off disables the interval field at once, before OK is pressed.
        press(button(page, Messages.ConsolePreferencePage_1));
        assertFalse(texts.get(0).isEnabled());
        // Text 1 is the maximum line count, which is read back as an int after OK.
        texts.get(1).setText("50"); //$NON-NLS-1$
        pressOk(dialog);

        assertFalse(store.getBoolean("pref_polling_active")); //$NON-NLS-1$
        assertEquals(50, store.getInt("pref_max_lines")); //$NON-NLS-1$
    }

    /** J51: a change of the proxy settings drops the cached master clients. */
    @Test
    public void aProxyChangeDropsTheCachedMasterClients() throws Exception {
        // The URL is unique so the client cache cannot hand back a client made by another test.
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setSiteUrl("http://proxy" + System.nanoTime() + ".test/ccf"); //$NON-NLS-1$ //$NON-NLS-2$
        CcfMasterClient client = site.getCcfMasterClient();
        // Two calls return the same instance, which shows the client is cached before the proxy
        // change.
        assertSame(client, site.getCcfMasterClient());
        BundleContext context = Activator.getDefault().getBundle().getBundleContext();
        IProxyService proxies = context.getService(context.getServiceReference(IProxyService.class));
        String[] hosts = proxies.getNonProxiedHosts();
        // copyOf with one extra slot keeps every existing host and appends the new one, so the
        // original array can be restored as it was.
        String[] more = Arrays.copyOf(hosts, hosts.length + 1);
        more[hosts.length] = "proxy-test.example"; //$NON-NLS-1$
        proxies.setNonProxiedHosts(more);
        try {
            assertNotSame(client, site.getCcfMasterClient());
        } finally {
            // Restoring in finally puts the hosts back even when the assertion fails, so the proxy
            // settings do not leak into later tests.
            proxies.setNonProxiedHosts(hosts);
        }
    }

    private static PreferenceDialog open(String pageId) {
        PreferenceDialog dialog = PreferencesUtil.createPreferenceDialogOn(null, pageId, null, null);
        // Without this, open would block until the dialog closed and the test could not drive its
        // widgets.
        dialog.setBlockOnOpen(false);
        dialog.open();
        return dialog;
    }

    /** Presses the dialog's OK button, whatever its label. */
    private static void pressOk(PreferenceDialog dialog) {
        // Buttons are matched by the id JFace stores in their data rather than by label, and
        // Integer.equals also copes with buttons whose data is null.
        for (Button button : find(dialog.getShell(), Button.class)) {
            if (Integer.valueOf(IDialogConstants.OK_ID).equals(button.getData())) {
                press(button);
                return;
            }
        }
        // Reached only when no button in the shell carries the OK id.
        throw new AssertionError("no OK button"); //$NON-NLS-1$
    }
}
