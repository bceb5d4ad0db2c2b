/*
 * Drives the Connector site workflows of the sites view. Each test writes master data or
 * preference nodes under a fresh URL and description, and registers answers with SiteTestSupport
 * for the dialogs it expects. It then runs the New Site toolbar action or ChangeSiteAction, and
 * checks what was stored, what CcfSiteProvider lists and what the view tree shows. Answers are
 * registered before the action that opens the dialog runs. Every description that may end up
 * stored is passed to removeLater, so tearDown's finish() deletes its preference node even when an
 * assertion fails midway.
 */
package com.galroto.ccf.ui.tests;

import static com.galroto.ccf.ui.tests.SiteTestSupport.participant;
import static com.galroto.ccf.ui.tests.UiTestSupport.button;
import static com.galroto.ccf.ui.tests.UiTestSupport.find;
import static com.galroto.ccf.ui.tests.UiTestSupport.page;
import static com.galroto.ccf.ui.tests.UiTestSupport.press;
import static com.galroto.ccf.ui.tests.UiTestSupport.run;
import static com.galroto.ccf.ui.tests.UiTestSupport.select;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.MasterData;
import com.galroto.ccf.api.MasterUser;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.ccf.ui.Activator;
import com.galroto.ccf.ui.CcfLandscapeSite;
import com.galroto.ccf.ui.CcfSiteProvider;
import com.galroto.ccf.ui.Messages;
import com.galroto.ccf.ui.actions.ChangeSiteAction;
import com.galroto.desktop.GalroToCredentialsStore;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.views.GalroToSiteView;

import java.util.List;

import org.eclipse.equinox.security.storage.EncodingUtils;
import org.eclipse.equinox.security.storage.SecurePreferencesFactory;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IViewPart;
import org.eclipse.ui.PlatformUI;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * J1 add a site through the sites view's New Site wizard, J2 list the stored and preconfigured
 * sites, J5 change a site; on stand-in masters the tests write.
 */
public class SitesTest {

    /**
     * Dialogs and buttons are matched by these texts, so the tests rely on the same message
     * bundles the UI itself uses.
     */
    private static final String NEW_SITE = com.galroto.desktop.Messages.NewGalroToSiteWizard_title;
    private static final String NEXT = IDialogConstants.NEXT_LABEL;
    private static final String FINISH = IDialogConstants.FINISH_LABEL;

    /**
     * JUnit creates a new instance for each test method, so the descriptions to remove and the
     * registered answers never carry over between tests.
     */
    private final SiteTestSupport support = new SiteTestSupport();
    private IViewPart view;
    private String url;
    private String description;

    @Before
    public void setUp() throws Exception {
        // The view must be open first, because newSite() finds its action in the view's toolbar
        // and viewItem() reads its tree.
        view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().showView(GalroToSiteView.ID);
        // newUrl adds the current time and a running counter, so each test uses a master data file
        // that no earlier test has written.
        url = SiteTestSupport.newUrl("sites"); //$NON-NLS-1$
        // nanoTime keeps the description unique, so a preference node left by another test cannot
        // satisfy or break the stored() and listed() checks.
        description = "Site " + System.nanoTime(); //$NON-NLS-1$
    }

    @After
    public void tearDown() throws Throwable {
        // Removes every node registered with removeLater that still exists, then refreshes the
        // view.
        support.finish();
    }

    /** J1: a site whose description is left empty is named after the master's landscape. */
    @Test
    public void aNewSiteIsNamedAfterItsLandscapeAndListed() throws Throwable {
        CcfMasterClient client = CcfMasterClient.getClient(null, url, null, null, null);
        Landscape landscape = new Landscape();
        landscape.setName(description);
        // Both participants are created on the master before the landscape, so the landscape
        // refers to stored entities.
        landscape.setTeamForge(client.createParticipant(participant("TF", "TF"))); //$NON-NLS-1$ //$NON-NLS-2$
        landscape.setParticipant(client.createParticipant(participant("QC", "QC"))); //$NON-NLS-1$ //$NON-NLS-2$
        client.createLandscape(landscape);
        // The site should be stored under the landscape name, which equals description, so that is
        // the node finish() must remove.
        support.removeLater(description);
        support.answer(NEW_SITE, shell -> {
            fillMainPage(shell, url, ""); //$NON-NLS-1$
            fillCredentials(shell, "admin", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
            press(button(shell, FINISH));
        });

        // Opens the wizard, which the answer registered above fills in and finishes.
        newSite();

        CcfLandscapeSite site = SiteTestSupport.listed(description);
        assertEquals(url, site.getSiteUrl());
        assertEquals("admin", site.getUser()); //$NON-NLS-1$
        assertEquals("secret", site.getPassword()); //$NON-NLS-1$
        // The wizard was finished with a password, and the site reports isSavePassword as true.
        assertTrue(site.isSavePassword());
        // viewItem looks only at root items, so this shows the site at the top level of the tree
        // under the landscape name.
        assertNotNull(viewItem(description));
    }

    /** J1: Next needs a URL, Finish user and password; an invalid URL is refused. */
    @Test
    public void emptyOrInvalidFieldsAreRefused() throws Throwable {
        support.answer(NEW_SITE, shell -> {
            // Next starts disabled because the URL field is still empty.
            assertFalse(button(shell, NEXT).isEnabled());
            // Next accepts "no url", so the URL syntax is not checked before the credentials page.
            fillMainPage(shell, "no url", description); //$NON-NLS-1$
            List<Text> texts = find(page(shell), Text.class);
            // Finish is checked after each of the two fields is filled: it stays disabled until
            // both user and password hold text.
            assertFalse(button(shell, FINISH).isEnabled());
            texts.get(0).setText("admin"); //$NON-NLS-1$
            assertFalse(button(shell, FINISH).isEnabled());
            texts.get(1).setText("secret"); //$NON-NLS-1$
            // Finish with an invalid URL raises the error dialog answered below instead of closing
            // the wizard.
            press(button(shell, FINISH));
            // The wizard must stay open after the error; Cancel then closes it.
            assertFalse(shell.isDisposed());
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        });
        // The error dialog shares the title CcfSiteProvider_4 with the validation question in
        // addWithWrongPassword, so the answer identifies it by checking for the invalid URL
        // message among its labels.
        support.answer(Messages.CcfSiteProvider_4, shell -> {
            assertTrue(SiteTestSupport.labelText(shell).contains(com.galroto.ee.Messages.SourceForgeSiteProvider_InvalidURL_Message));
            press(button(shell, IDialogConstants.OK_LABEL));
        });
        // Registered so that finish() would still clean up if the refused site were stored anyway.
        support.removeLater(description);

        newSite();

        assertFalse(SiteTestSupport.stored(description));
    }

    /** J1: a site the master refuses is stored only when the user keeps it. */
    @Test
    public void aSiteThatFailsValidationIsKeptOnlyOnYes() throws Throwable {
        // Both attempts use the same URL and description; only the answer to the validation
        // question differs.
        addWithWrongPassword(IDialogConstants.NO_LABEL);

        // No must leave no stored node, which also lets the second attempt reuse the description.
        assertFalse(SiteTestSupport.stored(description));

        addWithWrongPassword(IDialogConstants.YES_LABEL);

        assertEquals(url, SiteTestSupport.listed(description).getSiteUrl());
    }

    /** J2: stored sites with their passwords, and preconfigured sites seeded only once. */
    @Test
    public void storedAndPreconfiguredSitesAreListedAndSeededOnce() throws Throwable {
        // Stores the preference node with url and user, and the password in the credentials store.
        support.storeSite(description, url, "admin", "secret"); //$NON-NLS-1$ //$NON-NLS-2$
        String preconfiguredUrl = SiteTestSupport.newUrl("preconfigured"); //$NON-NLS-1$
        String preconfigured = "Preconfigured " + System.nanoTime(); //$NON-NLS-1$
        // Seeding stores the preconfigured site like any other site, so finish() must remove its
        // node as well.
        support.removeLater(preconfigured);
        CcfSiteProvider provider = new CcfSiteProvider();
        provider.setPreconfiguredSites(new PreconfiguredSite[] {
            new PreconfiguredSite(preconfiguredUrl, preconfigured, "guest", "pw", null, null) }); //$NON-NLS-1$ //$NON-NLS-2$
        // Clearing this flag lets the next getSites() call seed the preconfigured sites.
        Activator.getDefault().getPreferenceStore().setValue("preconfiguredSitesCreated", false); //$NON-NLS-1$

        IGalroToSite[] sites = provider.getSites();

        CcfLandscapeSite site = SiteTestSupport.find(sites, description);
        assertEquals(url, site.getSiteUrl());
        assertEquals("secret", site.getPassword()); //$NON-NLS-1$
        CcfLandscapeSite seeded = SiteTestSupport.find(sites, preconfigured);
        assertEquals(preconfiguredUrl, seeded.getSiteUrl());
        assertEquals("guest", seeded.getUser()); //$NON-NLS-1$
        assertEquals("pw", seeded.getPassword()); //$NON-NLS-1$
        seeded.discard();
        // The same provider still holds the preconfigured list, yet a second getSites() must not
        // seed the discarded site again.
        assertNull(SiteTestSupport.find(provider.getSites(), preconfigured));
        // saved for the next session, as a site that names no savePassword saves it
        assertEquals("pw", SecurePreferencesFactory.getDefault().node(com.galroto.desktop.Activator.PLUGIN_ID) //$NON-NLS-1$
                .node(EncodingUtils.encodeSlashes(com.galroto.desktop.Activator.getAuthorizationNodeName(preconfiguredUrl, "guest"))) //$NON-NLS-1$
                .get("password", null)); //$NON-NLS-1$
    }

    /** J5: new description and password are validated and stored; the old entry is gone. */
    @Test
    public void aChangedSiteIsStoredUnderItsNewDescription() throws Throwable {
        // The master accepts admin only with the new password, so the change passes validation
        // only with what is typed into the dialog, not with the stored old secret.
        MasterData data = new MasterData();
        data.getUsers().add(user("admin", "new secret")); //$NON-NLS-1$ //$NON-NLS-2$
        SiteTestSupport.writeMaster(url, data);
        support.storeSite(description, url, "admin", "old secret"); //$NON-NLS-1$ //$NON-NLS-2$
        final String changed = description + " changed"; //$NON-NLS-1$
        // description is already registered by storeSite; the new name is added so that finish()
        // removes the node the change creates.
        support.removeLater(changed);
        support.answer(Messages.ChangeSiteDialog_0, shell -> {
            List<Text> texts = find(shell, Text.class);
            // The Text fields run description, URL, user, password; the URL field shows the stored
            // URL and is left unchanged.
            assertEquals(url, texts.get(1).getText());
            texts.get(0).setText(changed);
            texts.get(3).setText("new secret"); //$NON-NLS-1$
            press(button(shell, IDialogConstants.OK_LABEL));
        });

        run(new ChangeSiteAction(), SiteTestSupport.listed(description));
        support.check();

        // The rename must delete the old node rather than leave a copy under the old description.
        assertFalse(SiteTestSupport.stored(description));
        CcfLandscapeSite site = SiteTestSupport.listed(changed);
        assertEquals(url, site.getSiteUrl());
        assertEquals("new secret", site.getPassword()); //$NON-NLS-1$
        assertEquals("new secret", GalroToCredentialsStore.getInstance().getPassword( //$NON-NLS-1$
                com.galroto.desktop.Activator.getAuthorizationNodeName(url, "admin"), false)); //$NON-NLS-1$
        // Both view checks show that the tree was refreshed under the new name.
        assertNotNull(viewItem(changed));
        assertNull(viewItem(description));
    }

    /** Adds a site whose password the master refuses and answers the validation question. */
    private void addWithWrongPassword(final String answer) throws Throwable {
        MasterData data = new MasterData();
        data.getUsers().add(user("admin", "secret")); //$NON-NLS-1$ //$NON-NLS-2$
        // Each call rewrites the master file, so both attempts see the single user admin with
        // password secret.
        SiteTestSupport.writeMaster(url, data);
        // When the method is called twice the description is registered twice; finish() tolerates
        // this because it removes only nodes that still exist.
        support.removeLater(description);
        support.answer(NEW_SITE, shell -> {
            fillMainPage(shell, url, description);
            fillCredentials(shell, "admin", "wrong"); //$NON-NLS-1$ //$NON-NLS-2$
            press(button(shell, FINISH));
            // The wizard may close itself or stay open depending on the answer; an open wizard is
            // cancelled, so either answer ends with it closed.
            if (!shell.isDisposed()) {
                press(button(shell, IDialogConstants.CANCEL_LABEL));
            }
        });
        // The master's refusal raises this question: its labels carry CcfSiteProvider_5, its first
        // Text holds the master's "Bad credentials" reply, and the chosen button decides whether
        // the site is kept.
        support.answer(Messages.CcfSiteProvider_4, shell -> {
            String text = SiteTestSupport.labelText(shell);
            assertTrue(text, text.contains(Messages.CcfSiteProvider_5));
            assertTrue(find(shell, Text.class).get(0).getText().contains("Bad credentials")); //$NON-NLS-1$
            press(button(shell, answer));
        });

        newSite();
    }

    /** Runs the sites view's New Site action. */
    private void newSite() throws Throwable {
        // The action is found by its text among the toolbar items, as a user finds the New Site
        // button.
        for (IContributionItem item : view.getViewSite().getActionBars().getToolBarManager().getItems()) {
            if (item instanceof ActionContributionItem && com.galroto.desktop.Messages.GalroToSiteView_newSite
                    .equals(((ActionContributionItem) item).getAction().getText())) {
                ((ActionContributionItem) item).getAction().run();
                support.check();
                return;
            }
        }
        // Fails if the toolbar has no such action, instead of passing without ever opening a
        // wizard.
        throw new AssertionError("no New Site action"); //$NON-NLS-1$
    }

    /** Chooses the connector site type and enters URL and description, then goes on. */
    private static void fillMainPage(Shell shell, String url, String description) {
        // The site type is the first Combo of the current page; "Connector" chooses this plug-in's
        // site type.
        select(find(page(shell), Combo.class).get(0), "Connector"); //$NON-NLS-1$
        List<Text> texts = find(page(shell), Text.class);
        texts.get(0).setText(url);
        texts.get(1).setText(description);
        press(button(shell, NEXT));
    }

    /**
     * Fills the credentials page reached by Next: the first Text is the user, the second the
     * password.
     */
    private static void fillCredentials(Shell shell, String user, String password) {
        List<Text> texts = find(page(shell), Text.class);
        texts.get(0).setText(user);
        texts.get(1).setText(password);
    }

    /** The root item of the sites view with that label, or null. */
    private TreeItem viewItem(String label) {
        // Only root items are compared, so nested nodes with the same label are ignored.
        for (TreeItem item : ((GalroToSiteView) view).getTreeViewer().getTree().getItems()) {
            if (label.equals(item.getText())) {
                return item;
            }
        }
        return null;
    }

    private static MasterUser user(String name, String password) {
        MasterUser user = new MasterUser();
        user.setUsername(name);
        user.setPassword(password);
        return user;
    }

    /** J5: a site whose user and password are not known yet opens with empty credentials. */
    @Test
    public void aSiteWithoutCredentialsOpensWithEmptyFields() throws Throwable {
        // The site exists only in memory and is never stored, so it has no user or password and
        // nothing needs removal.
        CcfLandscapeSite site = new CcfLandscapeSite();
        site.setText(description);
        site.setSiteUrl(url);
        support.answer(Messages.ChangeSiteDialog_0, shell -> {
            List<Text> texts = find(shell, Text.class);
            // Concatenating both fields checks that user and password are empty in one assertion.
            assertEquals("", texts.get(2).getText() + texts.get(3).getText()); //$NON-NLS-1$
            // OK stays disabled while the credentials are empty.
            assertFalse(button(shell, IDialogConstants.OK_LABEL).isEnabled());
            press(button(shell, IDialogConstants.CANCEL_LABEL));
        });

        run(new ChangeSiteAction(), site);
        support.check();
    }
}
