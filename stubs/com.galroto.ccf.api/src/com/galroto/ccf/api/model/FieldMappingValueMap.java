/* Stand-in for the connector master's client library (not the real product): a named value map. */
package com.galroto.ccf.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A named value map of a field mapping or template, referenced by rules by its name.
 */
public class FieldMappingValueMap extends CcfEntity {

    private String name;
    private boolean hasDefault;
    private String defaultValue;
    private List<FieldMappingValueMapEntry> entries = new ArrayList<>();
    private long version;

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
     * @return the flag whether a default value applies
     */
    public boolean isHasDefault() {
        return hasDefault;
    }

    /**
     * @param hasDefault the flag whether a default value applies
     */
    public void setHasDefault(boolean hasDefault) {
        this.hasDefault = hasDefault;
    }

    /**
     * @return the default value
     */
    public String getDefaultValue() {
        return defaultValue;
    }

    /**
     * @param defaultValue the default value
     */
    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    /**
     * @return the entries (live list)
     */
    public List<FieldMappingValueMapEntry> getEntries() {
        return entries;
    }

    /**
     * @param entries the entries (live list)
     */
    public void setEntries(List<FieldMappingValueMapEntry> entries) {
        this.entries = entries;
    }

    /**
     * @return the version, changed by every update
     */
    public long getVersion() {
        return version;
    }

    /**
     * @param version the version, changed by every update
     */
    public void setVersion(long version) {
        this.version = version;
    }

    /**
     * @return whether a default value applies (same as {@link #isHasDefault()})
     */
    public boolean hasDefault() {
        return hasDefault;
    }
}
