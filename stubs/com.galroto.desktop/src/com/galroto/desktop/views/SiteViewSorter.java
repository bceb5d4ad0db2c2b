/* Stand-in for the host desktop plug-in's site sorter (not the real product). */
package com.galroto.desktop.views;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

/**
 * Orders tree nodes by their own {@link Comparable}, falling back to labels.
 */
@SuppressWarnings("deprecation")
public class SiteViewSorter extends ViewerSorter {

    /**
     * Creates the sorter.
     */
    public SiteViewSorter() {
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if (e1 instanceof Comparable) {
            try {
                return ((Comparable) e1).compareTo(e2);
            } catch (ClassCastException e) {
                // not comparable with each other: by label
            }
        }
        return super.compare(viewer, e1, e2);
    }
}
