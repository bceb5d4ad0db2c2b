/* Stand-in for the host desktop plug-in's site base class (not the real product): a node of the
 * site tree with cached children, label, icon, font, properties and the hooks the site view calls. */
package com.galroto.desktop;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.AbstractTreeViewer;
import org.eclipse.jface.viewers.StructuredViewer;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IActionDelegate;
import org.eclipse.ui.model.IWorkbenchAdapter;
import org.eclipse.ui.views.properties.IPropertyDescriptor;
import org.eclipse.ui.views.properties.IPropertySource;

/**
 * Base of the site tree nodes. Children come from {@link #getChildSites()} once and are cached
 * until {@link #refresh()}.
 */
@SuppressWarnings("rawtypes")
public abstract class GalroToSite implements IGalroToSite, IWorkbenchAdapter, IPropertySource, Comparable, IAdaptable {

    private static final IGalroToSite[] NO_SITES = new IGalroToSite[0];

    private IGalroToSite parent;
    private String text;
    private String siteUrl;
    private Image image;
    private volatile IGalroToSite[] children;

    /**
     * Creates a node without parent.
     */
    protected GalroToSite() {
    }

    @Override
    public IGalroToSite getParent() {
        return parent;
    }

    /**
     * @param parent the parent node
     */
    public void setParent(IGalroToSite parent) {
        this.parent = parent;
    }

    /**
     * Returns the cached children, calling {@link #getChildSites()} the first time. May be called
     * from any thread; no lock is held while children are fetched.
     */
    @Override
    public IGalroToSite[] getChildren() {
        IGalroToSite[] result = children;
        if (result == null) {
            result = getChildSites();
            if (result == null) {
                result = NO_SITES;
            }
            children = result;
        }
        return result;
    }

    /**
     * Builds the children; the default has none.
     *
     * @return the children of this node
     */
    protected IGalroToSite[] getChildSites() {
        return NO_SITES;
    }

    @Override
    public boolean hasChildren() {
        return false;
    }

    @Override
    public String getText() {
        return text;
    }

    /**
     * @param text the label
     */
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getSiteUrl() {
        return siteUrl;
    }

    /**
     * @param siteUrl the site URL
     */
    public void setSiteUrl(String siteUrl) {
        this.siteUrl = siteUrl;
    }

    @Override
    public Image getImage() {
        return image;
    }

    /**
     * @param image the icon (not disposed by the node)
     */
    public void setImage(Image image) {
        this.image = image;
    }

    /**
     * @return the font of the label, <code>null</code> for the viewer's default
     */
    public Font getFont() {
        return null;
    }

    @Override
    public void refresh() {
        children = null;
    }

    /**
     * Orders nodes by label.
     */
    @Override
    public int compareTo(Object o) {
        String mine = getText() == null ? "" : getText(); //$NON-NLS-1$
        String other = null;
        if (o instanceof IGalroToSite) {
            other = ((IGalroToSite) o).getText();
        }
        return mine.compareToIgnoreCase(other == null ? "" : other); //$NON-NLS-1$
    }

    // ---- hooks called by the site view ----

    /**
     * Called on a double-click in the site view; the default toggles the expansion.
     *
     * @param viewer the site tree
     */
    public void doubleClick(StructuredViewer viewer) {
        if (viewer instanceof AbstractTreeViewer && hasChildren()) {
            AbstractTreeViewer tree = (AbstractTreeViewer) viewer;
            tree.setExpandedState(this, !tree.getExpandedState(this));
        }
    }

    /**
     * @return the action run by the Delete key, or <code>null</code>
     */
    public IActionDelegate getDeleteAction() {
        return null;
    }

    /**
     * @return the decorator of the icon, or <code>null</code>
     */
    public IDecorator getDecorator() {
        return null;
    }

    /**
     * @param event the drop event (its data are the dragged nodes)
     * @return whether the dragged nodes may be dropped on this node
     */
    public boolean canDrop(DropTargetEvent event) {
        return false;
    }

    /**
     * Drops the dragged nodes on this node.
     *
     * @param event the drop event
     */
    public void drop(DropTargetEvent event) {
    }

    // ---- IWorkbenchAdapter ----

    @Override
    public Object[] getChildren(Object o) {
        return getChildren();
    }

    @Override
    public ImageDescriptor getImageDescriptor(Object object) {
        Image img = getImage();
        return img == null ? null : ImageDescriptor.createFromImage(img);
    }

    @Override
    public String getLabel(Object o) {
        return getText();
    }

    @Override
    public Object getParent(Object o) {
        return getParent();
    }

    // ---- IPropertySource ----

    @Override
    public Object getEditableValue() {
        return this;
    }

    @Override
    public IPropertyDescriptor[] getPropertyDescriptors() {
        return new IPropertyDescriptor[0];
    }

    @Override
    public Object getPropertyValue(Object id) {
        return null;
    }

    @Override
    public boolean isPropertySet(Object id) {
        return false;
    }

    @Override
    public void resetPropertyValue(Object id) {
    }

    @Override
    public void setPropertyValue(Object id, Object value) {
    }

    // ---- IAdaptable ----

    /**
     * Adapts to the interfaces this node implements (property source, workbench adapter).
     */
    @Override
    public <T> T getAdapter(Class<T> adapter) {
        if (adapter.isInstance(this)) {
            return adapter.cast(this);
        }
        return null;
    }
}
