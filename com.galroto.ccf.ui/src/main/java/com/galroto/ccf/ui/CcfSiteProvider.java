/*
 * Supplies connector landscape sites to the desktop and stores new or edited ones. getSites seeds
 * the preconfigured sites once, then rebuilds one CcfLandscapeSite per stored preference node,
 * taking URL and user from the node and the password from the credentials store. addSite, addSite2
 * and updateSite all go through storeSite, which checks the URL, optionally probes the server with
 * the given credentials, and then persists the entry. The fields dialogTitle, question and
 * validationError carry state from storeSite into the Runnable it runs under a busy cursor.
 */
package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.ui.dialogs.LandscapeValidationErrorDialog;
import com.galroto.ccf.ui.wizards.NewGalroToSiteWizardCcfLandscapePage;
import com.galroto.desktop.GalroToCredentialsStore;
import com.galroto.desktop.IGalroToSite;
import com.galroto.desktop.IGalroToSiteProvider;
import com.galroto.desktop.IGalroToSiteProvider2;
import com.galroto.desktop.ISiteUrlLocator;
import com.galroto.desktop.PreconfiguredSite;
import com.galroto.desktop.wizards.NewGalroToSiteWizardPage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.custom.BusyIndicator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.osgi.service.prefs.Preferences;

/**
 * Lists connector landscape sites, each stored as a child preference node of
 * CcfLandscapeSite.getParentPreferences() named by the site description. Passwords live in
 * GalroToCredentialsStore under a node name derived from URL and user.
 */
public class CcfSiteProvider implements IGalroToSiteProvider2 {
  private String id;
  private String text;
  /**
   * Injected through setPreconfiguredSites; null means there is nothing to seed and no icons to
   * match.
   */
  private PreconfiguredSite[] preconfiguredSites;
  /**
   * Replaced by every call to getNewSiteWizardPages.
   */
  private NewGalroToSiteWizardCcfLandscapePage ccfLandscapePage;
  /**
   * Set at the start of storeSite to the add or update texts and read by the error dialog inside
   * the validation Runnable.
   */
  private String dialogTitle;
  private String question;
  private boolean validationError; // set by the validation Runnable in
                                    // storeSite, which cannot return a value

  public static final String ID = "com.galroto.ee.SfeeSiteProvider";
  /**
   * Keys looked up in the compatibility authorization map during the password migration in
   * getSites.
   */
  private final static String userKey = "com.galroto.ee.user";
  private final static String passwordKey = "com.galroto.ee.password";

  /**
   * Providers are ordered by display text; any object that is not a provider compares as equal.
   */
  public int compareTo(Object compareToObject) {
    if (!(compareToObject instanceof IGalroToSiteProvider))
      return 0;
    IGalroToSiteProvider compareToProvider = (IGalroToSiteProvider) compareToObject;
    return getText().compareTo(compareToProvider.getText());
  }

  public void setText(String text) {
    this.text = text;
  }

  public String getText() {
    // Falls back to "Connector" when no text was set, so the left side of compareTo is never null.
    return text == null ? "Connector" : text;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getId() {
    return id;
  }

  private Image getImage(CcfLandscapeSite site) {
    if (preconfiguredSites == null) {
      return null;
    }
    for (PreconfiguredSite preconfiguredSite : preconfiguredSites) {
      if (preconfiguredSite.getUrl().equals(site.getSiteUrl())
          || preconfiguredSite.getUrl().equals(site.getSiteUrl() + "/")) {
        return preconfiguredSite.getImage();
      }
    }
    return null;
  }

  public IGalroToSite[] getSites() {
    final IPreferenceStore store = Activator.getDefault().getPreferenceStore();
    final boolean preconfiguredSitesCreated = store.getBoolean("preconfiguredSitesCreated");
    // Each preconfigured site is turned into the same Properties shape that addSite receives.
    if (!preconfiguredSitesCreated && preconfiguredSites != null) {
      for (PreconfiguredSite preconfiguredSite : preconfiguredSites) {
        Properties properties = new Properties();
        properties.setProperty("url", preconfiguredSite.getUrl());
        properties.setProperty("description", preconfiguredSite.getName());
        if (preconfiguredSite.getUser() != null)
          properties.setProperty("user", preconfiguredSite.getUser());
        if (preconfiguredSite.getPassword() != null)
          properties.setProperty("password", preconfiguredSite.getPassword());
        String addProps = preconfiguredSite.getProperties();
        if (addProps != null) {
          // Extra properties are comma-separated key=value pairs; a pair without exactly one '='
          // is dropped, so "a=1,b,c=2=3" sets only a.
          String[] propsArr = addProps.split(",");
          for (String prop : propsArr) {
            String[] fields = prop.split("=");
            if (fields.length == 2) {
              String key = fields[0];
              String value = fields[1];
              properties.setProperty(key, value);
            }
          }
        }
        // The result is ignored and the flag below is set anyway, so a seed that storeSite rejects
        // is not attempted again.
        storeSite(properties, false);
      }
    }
    store.setValue("preconfiguredSitesCreated", "true");
    // One-time migration: until this flag is set, passwords found in the compatibility auth store
    // are copied into GalroToCredentialsStore.
    final boolean credentialsCleared3 = store.getBoolean("ccfCredentialsCleared3");
    try {
      final Collection<IGalroToSite> sites = new ArrayList<IGalroToSite>();
      // Child node names are the site descriptions that storeSite used as node names.
      String[] children = CcfLandscapeSite.getParentPreferences().childrenNames();
      for (int i = 0; i < children.length; i++) {
        try {
          Preferences preferences = CcfLandscapeSite.getParentPreferences().node(children[i]);
          CcfLandscapeSite site = new CcfLandscapeSite();
          site.setNode(preferences);
          site.setText(children[i]);
          site.setSiteUrl(preferences.get("url", ""));
          String user = preferences.get("user", "");
          String password = null;
          // Computed from the stored user before migration may replace it, so a migrated password
          // is written under this name.
          String nodeName = com.galroto.desktop.Activator.getAuthorizationNodeName(site.getSiteUrl(), user);
          // Runs only until the migration flag has been set, and only when the compatibility store
          // is installed.
          if (!credentialsCleared3 && com.galroto.desktop.Activator.getDefault().isCompatibilityAuthInstalled()) {
            Map info = com.galroto.desktop.Activator.getAuthorizationInfo(site.getSiteUrl(), user);
            if (info != null) {
              user = (String) info.get(userKey);
              password = (String) info.get(passwordKey);
            }
            if (user == null) {
              user = "";
            }
            if (password == null) {
              password = "";
            }
            // Only non-empty passwords are copied, with persistence requested.
            if (password.length() > 0) {
              GalroToCredentialsStore.getInstance().setPassword(nodeName, password, true);
            }
          }
          // The password is always read back from the credentials store, so migrated and regular
          // passwords take the same path.
          password = GalroToCredentialsStore.getInstance().getPassword(nodeName, true);
          if (user == null) {
            user = "";
          }
          if (password == null) {
            password = "";
          }
          site.setUser(user);
          site.setPassword(password);
          // A node without the key counts as saving the password.
          site.setSavePassword(preferences.getBoolean("savePassword", true));
          // Must follow setSiteUrl, because icon matching uses the URL.
          site.setImage(getImage(site));
          site.setDescriptors();
          sites.add(site);
        } catch (Exception e) {
        }
      }
      // Only reached when childrenNames succeeded, so a failure there leaves the migration pending
      // for the next call.
      store.setValue("ccfCredentialsCleared3", "true");
      IGalroToSite[] result = new IGalroToSite[sites.size()];
      sites.toArray(result);
      return result;
    } catch (Exception error) {
      // On failure the error is reported and an empty array is returned.
      com.galroto.desktop.Activator.handleError(error);
      return new IGalroToSite[0];
    }
  }

  /**
   * Returns the stored site, or null when the URL is invalid or the user declined after a failed
   * server check.
   */
  public IGalroToSite addSite2(Properties properties) {
    return storeSite(properties, false);
  }

  public boolean addSite(Properties properties) {
    IGalroToSite site = addSite2(properties);
    if (site != null) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Writes into the node named by the description, so a changed description creates a new node and
   * leaves the old one in place.
   */
  public IGalroToSite updateSite(Properties properties) {
    return storeSite(properties, true);
  }

  public NewGalroToSiteWizardPage[] getNewSiteWizardPages() {
    ccfLandscapePage = new NewGalroToSiteWizardCcfLandscapePage("ccfLandscape",
        Messages.CcfSiteProvider_1, null);
    return new NewGalroToSiteWizardPage[] { ccfLandscapePage };
  }

  public PreconfiguredSite[] getPreconfiguredSites() {
    return preconfiguredSites;
  }

  public void setPreconfiguredSites(PreconfiguredSite[] preconfiguredSites) {
    this.preconfiguredSites = preconfiguredSites;
  }

  public Image getImage() {
    return Activator.getDefault().getImageRegistry().get("landscape.gif");
  }

  public Image getImage(String imageKey) {
    return Activator.getDefault().getImageRegistry().get(imageKey);
  }

  /**
   * Validates the properties, then writes url, user and savePassword into the node named by
   * description, and writes the password into the credentials store.
   */
  private IGalroToSite storeSite(Properties properties, final boolean isUpdate) {
    if (isUpdate) {
      dialogTitle = Messages.CcfSiteProvider_2;
      question = Messages.CcfSiteProvider_3;
    } else {
      dialogTitle = Messages.CcfSiteProvider_4;
      question = Messages.CcfSiteProvider_5;
    }

    final CcfLandscapeSite site = new CcfLandscapeSite();
    site.setText(properties.getProperty("description"));
    site.setSiteUrl(properties.getProperty("url"));
    site.setUser(properties.getProperty("user"));
    site.setPassword(properties.getProperty("password"));
    // A missing value counts as true; any value other than "true" counts as false.
    site.setSavePassword("true".equals(properties.getProperty("savePassword", "true")));
    // With an invalid URL nothing is stored.
    if (!site.validateUrl()) {
      MessageDialog.openError(Display.getCurrent().getActiveShell(), dialogTitle,
          com.galroto.ee.Messages.SourceForgeSiteProvider_InvalidURL_Message);
      return null;
    }
    // The server is checked only when both user and password are given; otherwise the site is
    // stored unchecked.
    if (site.getUser() != null && site.getPassword() != null) {
      // Reset because the field keeps its value from any earlier call.
      validationError = false;
      // showWhile runs the Runnable synchronously on this thread, so validationError is final by
      // the time it is tested below.
      BusyIndicator.showWhile(Display.getDefault(), new Runnable() {
        public void run() {
          try {
            CcfMasterClient ccfMasterClient = CcfMasterClient.getClient(Activator
                .getPlatformProxy(site.getSiteUrl()), site.getSiteUrl(), null, site.getUser(), site
                .getPassword());
            ccfMasterClient.setErrorHandler(Activator.getDefault());
            // Used as a probe: any exception while fetching landscapes counts as a failed check.
            ccfMasterClient.getLandscapes(true);
          } catch (Exception e) {
            LandscapeValidationErrorDialog dialog = new LandscapeValidationErrorDialog(Display
                .getDefault().getActiveShell(), dialogTitle, question, e);
            // OK keeps the site despite the failure; any other close cancels storing.
            if (dialog.open() != Window.OK) {
              validationError = true;
            }
          }
        }
      });
      if (validationError) {
        return null;
      }
    }
    // The node is created only after validation, so a rejected site leaves no node behind.
    Preferences prefs = CcfLandscapeSite.getParentPreferences().node(
        properties.getProperty("description"));
    site.setNode(prefs);
    site.setDescriptors();
    // Only present values are written, so an update without a user keeps the user already stored.
    if (properties.getProperty("url") != null) {
      prefs.put("url", properties.getProperty("url"));
    }
    if (properties.getProperty("user") != null) {
      prefs.put("user", properties.getProperty("user"));
    }
    if (properties.getProperty("savePassword") != null) {
      // Stored as the string "true" or "false", which getSites reads back with getBoolean.
      prefs.put("savePassword", "" + properties.getProperty("savePassword").equals("true"));
    }
    try {
      // If flush throws, the password is not stored and the error is reported, but the site is
      // still returned.
      prefs.flush();

      if (properties.getProperty("password") != null) {
        boolean savePassword = "true".equals(properties.getProperty("savePassword", "true"));
        // Uses the same URL-and-user derivation as getSites, which finds the password again only
        // if both match.
        String nodeName = com.galroto.desktop.Activator.getAuthorizationNodeName(site.getSiteUrl(), site.getUser());
        GalroToCredentialsStore.getInstance().setPassword(nodeName,
            properties.getProperty("password"), savePassword);
      }
    } catch (Exception e) {
      com.galroto.desktop.Activator.handleError(e);
    }
    return site;
  }

  public ISiteUrlLocator getSiteUrlLocator() {
    return null;
  }
}
