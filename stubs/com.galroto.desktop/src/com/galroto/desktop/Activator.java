/* Stand-in for the host desktop plug-in's activator (not the real product): error logging, proxy
 * lookup, credential keys and the registry of site providers. */
package com.galroto.desktop;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.eclipse.core.net.proxy.IProxyData;
import org.eclipse.core.net.proxy.IProxyService;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

/**
 * The host plug-in.
 */
public class Activator extends AbstractUIPlugin {

    /** The bundle id. */
    public static final String PLUGIN_ID = "com.galroto.desktop"; //$NON-NLS-1$

    /** Id of the extension point for site providers. */
    public static final String SITE_PROVIDERS_POINT = PLUGIN_ID + ".siteProviders"; //$NON-NLS-1$

    private static final String LEGACY_AUTH_BUNDLE = "org.eclipse.core.runtime.compatibility.auth"; //$NON-NLS-1$

    private static Activator plugin;

    private IGalroToSiteProvider[] siteProviders;

    @Override
    public void start(BundleContext context) throws Exception {
        super.start(context);
        plugin = this;
    }

    @Override
    public void stop(BundleContext context) throws Exception {
        plugin = null;
        super.stop(context);
    }

    /**
     * @return the plug-in instance
     */
    public static Activator getDefault() {
        return plugin;
    }

    /**
     * Logs an error to the Eclipse error log. Safe on any thread; opens no dialog.
     *
     * @param e the error
     */
    public static void handleError(Throwable e) {
        Activator activator = plugin;
        String message = e.getMessage() == null ? e.toString() : e.getMessage();
        Status status = new Status(IStatus.ERROR, PLUGIN_ID, message, e);
        if (activator != null) {
            activator.getLog().log(status);
        } else {
            e.printStackTrace();
        }
    }

    /**
     * @param url a URL
     * @return the proxy the workbench's network settings give for that URL, or <code>null</code>
     *         for a direct connection
     */
    public static IProxy getPlatformProxy(String url) {
        Activator activator = plugin;
        if (activator == null || url == null) {
            return null;
        }
        BundleContext context = activator.getBundle().getBundleContext();
        ServiceReference<IProxyService> reference = context.getServiceReference(IProxyService.class);
        if (reference == null) {
            return null;
        }
        IProxyService service = context.getService(reference);
        try {
            if (service == null) {
                return null;
            }
            IProxyData[] data = service.select(new URI(url));
            for (IProxyData proxyData : data) {
                if (proxyData.getHost() != null) {
                    return new PlatformProxy(proxyData);
                }
            }
            return null;
        } catch (Exception e) {
            handleError(e);
            return null;
        } finally {
            context.ungetService(reference);
        }
    }

    /**
     * @param url site URL
     * @param user user name
     * @return the key under which {@link GalroToCredentialsStore} keeps the password of that user
     *         on that site
     */
    public static String getAuthorizationNodeName(String url, String user) {
        return (user == null ? "" : user) + "@" + (url == null ? "" : url); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /**
     * The credentials of the legacy (compatibility) authorization store. That store has no API in
     * this platform, so there is nothing to read.
     *
     * @param url site URL
     * @param user user name
     * @return <code>null</code>
     */
    @SuppressWarnings("rawtypes")
    public static Map getAuthorizationInfo(String url, String user) {
        return null;
    }

    /**
     * @return whether the legacy authorization bundle is installed
     */
    public boolean isCompatibilityAuthInstalled() {
        return Platform.getBundle(LEGACY_AUTH_BUNDLE) != null;
    }

    /**
     * The site providers registered with {@link #SITE_PROVIDERS_POINT}, created once, with id,
     * name and preconfigured sites set, sorted.
     *
     * @return the providers
     */
    public synchronized IGalroToSiteProvider[] getSiteProviders() {
        if (siteProviders == null) {
            List<IGalroToSiteProvider> providers = new ArrayList<IGalroToSiteProvider>();
            for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(SITE_PROVIDERS_POINT)) {
                try {
                    IGalroToSiteProvider provider = (IGalroToSiteProvider) element.createExecutableExtension("class"); //$NON-NLS-1$
                    provider.setId(element.getAttribute("id")); //$NON-NLS-1$
                    provider.setText(element.getAttribute("name")); //$NON-NLS-1$
                    IConfigurationElement[] children = element.getChildren("preconfiguredSite"); //$NON-NLS-1$
                    if (children.length > 0) {
                        PreconfiguredSite[] sites = new PreconfiguredSite[children.length];
                        for (int i = 0; i < children.length; i++) {
                            IConfigurationElement child = children[i];
                            sites[i] = new PreconfiguredSite(child.getAttribute("url"), child.getAttribute("name"), //$NON-NLS-1$ //$NON-NLS-2$
                                    child.getAttribute("user"), child.getAttribute("password"), //$NON-NLS-1$ //$NON-NLS-2$
                                    child.getAttribute("properties"), //$NON-NLS-1$
                                    getImage(child.getContributor().getName(), child.getAttribute("image"))); //$NON-NLS-1$
                        }
                        provider.setPreconfiguredSites(sites);
                    }
                    providers.add(provider);
                } catch (Exception e) {
                    handleError(e);
                }
            }
            IGalroToSiteProvider[] result = providers.toArray(new IGalroToSiteProvider[providers.size()]);
            Arrays.sort(result);
            siteProviders = result;
        }
        return siteProviders;
    }

    private Image getImage(String bundle, String path) {
        if (path == null) {
            return null;
        }
        String key = bundle + "/" + path; //$NON-NLS-1$
        ImageRegistry registry = getImageRegistry();
        Image image = registry.get(key);
        if (image == null) {
            ImageDescriptor descriptor = ResourceLocator.imageDescriptorFromBundle(bundle, path).orElse(null);
            if (descriptor != null) {
                registry.put(key, descriptor);
                image = registry.get(key);
            }
        }
        return image;
    }

    /**
     * The proxy of one {@link IProxyData}.
     */
    private static final class PlatformProxy implements IProxy {
        private final IProxyData data;

        PlatformProxy(IProxyData data) {
            this.data = data;
        }

        @Override
        public String getHost() {
            return data.getHost();
        }

        @Override
        public int getPort() {
            return data.getPort();
        }

        @Override
        public boolean isAuthRequired() {
            return data.isRequiresAuthentication();
        }

        @Override
        public String getUsername() {
            return data.getUserId();
        }

        @Override
        public String getPassword() {
            return data.getPassword();
        }

        @Override
        public void setProxy(HttpClient client) {
            client.getHostConfiguration().setProxy(getHost(), getPort());
            if (isAuthRequired()) {
                client.getState().setProxyCredentials(AuthScope.ANY,
                        new UsernamePasswordCredentials(getUsername(), getPassword()));
            }
        }
    }
}
