/* Stand-in for the host's TeamForge part (not the real product): base of the nodes below a TeamForge site. */
package com.galroto.ee;

import com.galroto.desktop.ExceptionSite;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;

/**
 * A node below a {@link SourceForgeSite}; site and project are found through the parents.
 */
public abstract class AbstractSourceForgeSite extends GalroToSite {

    /**
     * Creates a node without parent.
     */
    protected AbstractSourceForgeSite() {
    }

    /**
     * @return the nearest {@link SourceForgeSite} ancestor, or null
     */
    public SourceForgeSite getSourceForgeSite() {
        for (IGalroToSite site = getParent(); site != null; site = site.getParent()) {
            if (site instanceof SourceForgeSite) {
                return (SourceForgeSite) site;
            }
        }
        return null;
    }

    /**
     * @return the id of the nearest {@link ProjectSite} ancestor, or null
     */
    public String getProjectId() {
        for (IGalroToSite site = getParent(); site != null; site = site.getParent()) {
            if (site instanceof ProjectSite) {
                return ((ProjectSite) site).getProjectId();
            }
        }
        return null;
    }

    /**
     * @param e a failure
     * @return the children to show for it: one error node
     */
    static IGalroToSite[] failed(Exception e) {
        return new IGalroToSite[] { new ExceptionSite(e) };
    }
}
