/* Stand-in for the connector master's client library (not the real product): a value map entry. */
package com.galroto.ccf.api.model;

/**
 * A source to target pair of a value map.
 */
public class FieldMappingValueMapEntry {

    private String source;
    private String target;

    /**
     * @return the source value
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source value
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the target value
     */
    public String getTarget() {
        return target;
    }

    /**
     * @param target the target value
     */
    public void setTarget(String target) {
        this.target = target;
    }
}
