/* Stand-in for the host desktop plug-in's label decorator interface (not the real product). */
package com.galroto.desktop;

import org.eclipse.swt.graphics.Image;

/**
 * Overlays a node's icon; a node returns it from <code>getDecorator()</code>.
 */
public interface IDecorator {

    /**
     * @param baseImage the node's own icon
     * @param element the node
     * @return the decorated icon (owned by the decorator)
     */
    Image getImage(Image baseImage, Object element);
}
