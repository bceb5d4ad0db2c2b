package com.galroto.ccf.ui;

import com.galroto.ccf.api.CcfMasterClient;
import com.galroto.ccf.api.model.Landscape;
import com.galroto.desktop.GalroToSite;
import com.galroto.desktop.IGalroToSite;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.jobs.ISchedulingRule;
import org.eclipse.ui.progress.IDeferredWorkbenchAdapter;
import org.eclipse.ui.progress.IElementCollector;

/**
 * Base for tree nodes below a landscape site. Children are handed out through the deferred
 * workbench adapter, and siblings are ordered by their sequence number.
 */
public abstract class AbstractCcfSite extends GalroToSite implements IDeferredWorkbenchAdapter{

    private int sequence;


    public AbstractCcfSite(GalroToSite parent, int sequence) {
        super();
        this.sequence = sequence;
        setParent(parent);
    }

    /**
     * Walks up the parent chain and returns the nearest ancestor that is an ILandscapeSite. Only
     * ancestors are checked, never this node itself. Returns null when there is none.
     */
    public ILandscapeSite getLandscapeSite() {
            IGalroToSite parent = getParent();
            while (parent != null) {
                if (parent instanceof ILandscapeSite) {
                    return (ILandscapeSite) parent;
                }
                parent = parent.getParent();
            }
        return null;
    }

    /**
     * Returns null when no landscape ancestor exists.
     */
    public Landscape getLandscape() throws Exception {
        ILandscapeSite landscapeSite = getLandscapeSite();
        if (landscapeSite != null) {
            return landscapeSite.getLandscape();
        } else {
            return null;
        }
    }

    /**
     * With no landscape ancestor, every permission check passes.
     */
    public boolean hasPermission(String permission) {
        ILandscapeSite landscapeSite = getLandscapeSite();
        if (landscapeSite != null) {
            return landscapeSite.hasPermission(permission);
        } else {
            return true;
        }
    }

    /**
     * With no landscape ancestor, this node counts as a superuser.
     */
    public boolean isSuperUser() {
        ILandscapeSite landscapeSite = getLandscapeSite();
        if (landscapeSite != null) {
            return landscapeSite.isSuperUser();
        } else {
            return true;
        }
    }

    /**
     * Expects a landscape ancestor to exist.
     */
    public CcfMasterClient getCcfMasterClient() {
        return getLandscapeSite().getCcfMasterClient();
    }

    /**
     * Return the deferred children of this element.  This method
     * is typically called in a background job.  This method is invoked
     * in a non-UI thread.
     * Clients should add their children as they are computed using
     * the provided collector.  The children must be non-null objects.
     * This method should not cause any UI changes.
     *
     * @param object the object to return children for
     * @param collector the collector that receives children
     * @param monitor the progress monitor to be used to indicate progress
     */
    public void fetchDeferredChildren(Object object,
            IElementCollector collector, IProgressMonitor monitor) {
        // Children are computed right here and passed to the collector in a single batch.
        collector.add(getChildren(), monitor);
    }

    /**
     * Return whether this site is a container that could have
     * children. This is typically used for quick UI updates to determine
     * if a particular object should show the visual indication that
     * children can be obtained (such as an expansion handle). This
     * method must be quick to return, otherwise the UI will be blocked.
     *
     * @return <code>true</code> if this site has children.
     */
    public boolean isContainer() {
        return hasChildren();
    }

    /**
     * Return an ISchedulingRule for fetching children of this object, or
     * null if there are no scheduling rules.
     *
     * @param object the element to be queried
     * @return always null
     */
    public ISchedulingRule getRule(Object object) {
        return null;
    }


    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    @Override
    public int compareTo(Object compareToObject) {
        if (compareToObject instanceof AbstractCcfSite) {
            AbstractCcfSite compareToSite = (AbstractCcfSite) compareToObject;
            if (sequence > compareToSite.getSequence()) {
                return 1;
            } else if (sequence < compareToSite.getSequence()) {
                return -1;
            }
        }
        return super.compareTo(compareToObject);
    }
}
