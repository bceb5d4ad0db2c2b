/* Stand-in for the connector master's client library (not the real product): a field mapping of a direction. */
package com.galroto.ccf.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A field mapping attached to a repository mapping direction.
 */
public class FieldMapping extends CcfEntity {

    private String name;
    private FieldMappingKind kind;
    private FieldMappingScope scope;
    private RepositoryMappingDirection parent;
    private List<FieldMappingRule> rules = new ArrayList<>();
    private List<FieldMappingValueMap> valueMaps = new ArrayList<>();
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
     * @return the mapping kind
     */
    public FieldMappingKind getKind() {
        return kind;
    }

    /**
     * @param kind the mapping kind
     */
    public void setKind(FieldMappingKind kind) {
        this.kind = kind;
    }

    /**
     * @return the scope
     */
    public FieldMappingScope getScope() {
        return scope;
    }

    /**
     * @param scope the scope
     */
    public void setScope(FieldMappingScope scope) {
        this.scope = scope;
    }

    /**
     * @return the owning direction
     */
    public RepositoryMappingDirection getParent() {
        return parent;
    }

    /**
     * @param parent the owning direction
     */
    public void setParent(RepositoryMappingDirection parent) {
        this.parent = parent;
    }

    /**
     * @return the rules (live list, null for linked mappings)
     */
    public List<FieldMappingRule> getRules() {
        return rules;
    }

    /**
     * @param rules the rules (live list, null for linked mappings)
     */
    public void setRules(List<FieldMappingRule> rules) {
        this.rules = rules;
    }

    /**
     * @return the value maps (live list, null for linked mappings)
     */
    public List<FieldMappingValueMap> getValueMaps() {
        return valueMaps;
    }

    /**
     * @param valueMaps the value maps (live list, null for linked mappings)
     */
    public void setValueMaps(List<FieldMappingValueMap> valueMaps) {
        this.valueMaps = valueMaps;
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
}
