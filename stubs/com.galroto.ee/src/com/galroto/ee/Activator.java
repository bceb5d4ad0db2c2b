/* Stand-in for the host's TeamForge part (not the real product): the plug-in, its icons and its integrated-app child site providers. */
package com.galroto.ee;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.jface.resource.ResourceLocator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The plug-in.
 */
public class Activator extends AbstractUIPlugin {

    /** The bundle id. */
    public static final String PLUGIN_ID = "com.galroto.ee"; //$NON-NLS-1$

    /** Id of the extension point for {@link IIntegratedAppChildSiteProvider}s. */
    public static final String CHILD_SITE_PROVIDERS_POINT = PLUGIN_ID + ".integratedAppChildSiteProviders"; //$NON-NLS-1$

    private static Activator plugin;

    private IIntegratedAppChildSiteProvider[] childSiteProviders;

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
     * @param path an icon path below the bundle's {@code icons/} folder, e.g. {@code obj16/proj.gif}
     * @return the image (owned by the plug-in's registry), or null when there is no such icon
     */
    public Image getImage(String path) {
        ImageRegistry registry = getImageRegistry();
        Image image = registry.get(path);
        if (image == null) {
            ImageDescriptor descriptor = ResourceLocator.imageDescriptorFromBundle(PLUGIN_ID, "icons/" + path) //$NON-NLS-1$
                    .orElse(null);
            if (descriptor != null) {
                registry.put(path, descriptor);
                image = registry.get(path);
            }
        }
        return image;
    }

    /**
     * The providers registered with {@link #CHILD_SITE_PROVIDERS_POINT}, created once and reused.
     *
     * @return the providers
     */
    public synchronized IIntegratedAppChildSiteProvider[] getIntegratedAppChildSiteProviders() {
        if (childSiteProviders == null) {
            List<IIntegratedAppChildSiteProvider> providers = new ArrayList<>();
            for (IConfigurationElement element : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor(CHILD_SITE_PROVIDERS_POINT)) {
                try {
                    providers.add((IIntegratedAppChildSiteProvider) element.createExecutableExtension("class")); //$NON-NLS-1$
                } catch (Exception e) {
                    com.galroto.desktop.Activator.handleError(e);
                }
            }
            childSiteProviders = providers.toArray(new IIntegratedAppChildSiteProvider[0]);
        }
        return childSiteProviders;
    }
}
