/* Stand-in for the host's TeamForge part (not the real product): tracker report elements. */
package com.galroto.ee.tracker.core.model;

/**
 * Report elements of tracker items, with their tag names.
 */
public enum TrackerReportElement {
    /** The status field. */
    STATUS("status"); //$NON-NLS-1$

    private final String tagName;

    TrackerReportElement(String tagName) {
        this.tagName = tagName;
    }

    /**
     * @return the tag name, which is also the field name on the server
     */
    public String getTagName() {
        return tagName;
    }
}
