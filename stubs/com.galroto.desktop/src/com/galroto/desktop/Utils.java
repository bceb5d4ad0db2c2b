/* Stand-in for the host desktop plug-in's utilities (not the real product). */
package com.galroto.desktop;

import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.browser.IWebBrowser;
import org.eclipse.ui.browser.IWorkbenchBrowserSupport;

/**
 * Static helpers.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * @return a workbench web browser (internal or external, as the workbench prefers)
     * @throws PartInitException when no browser can be created
     */
    public static IWebBrowser createBrowser() throws PartInitException {
        IWorkbenchBrowserSupport support = PlatformUI.getWorkbench().getBrowserSupport();
        return support.createBrowser(IWorkbenchBrowserSupport.LOCATION_BAR | IWorkbenchBrowserSupport.NAVIGATION_BAR,
                Activator.PLUGIN_ID, null, null);
    }
}
