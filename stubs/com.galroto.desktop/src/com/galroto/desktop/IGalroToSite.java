/* Stand-in for the host desktop plug-in's site node interface (not the real product): the members
 * the connector plug-in calls on any node of the site tree. */
package com.galroto.desktop;

import org.eclipse.swt.graphics.Image;

/**
 * A node of the site tree.
 */
public interface IGalroToSite {

    /**
     * @return the parent node, or <code>null</code> at a root
     */
    IGalroToSite getParent();

    /**
     * @return the (cached) children of this node, never <code>null</code>
     */
    IGalroToSite[] getChildren();

    /**
     * @return whether the node may have children (shows an expand arrow)
     */
    boolean hasChildren();

    /**
     * @return the label of the node
     */
    String getText();

    /**
     * @return the icon of the node, or <code>null</code>
     */
    Image getImage();

    /**
     * @return the URL of the site the node belongs to, or <code>null</code>
     */
    String getSiteUrl();

    /**
     * Drops cached state and children, so that the next {@link #getChildren()} fetches them again.
     * Does not repaint.
     */
    void refresh();
}
