/* Stand-in for the connector master's client library (not the real product): a direction setting. */
package com.galroto.ccf.api.model;

/**
 * A name/value setting of a repository mapping direction.
 */
public class RepositoryMappingDirectionConfig {

    private String name;
    private String val;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public String getVal() {
        return val;
    }

    /**
     * @param val the value
     */
    public void setVal(String val) {
        this.val = val;
    }
}
