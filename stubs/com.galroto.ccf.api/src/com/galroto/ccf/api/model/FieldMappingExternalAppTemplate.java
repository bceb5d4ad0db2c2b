/* Stand-in for the connector master's client library (not the real product): a field mapping template of an external app. */
package com.galroto.ccf.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A field mapping template owned by an external app.
 */
public class FieldMappingExternalAppTemplate extends CcfEntity implements IFieldMappingTemplate {

    private String name;
    private FieldMappingKind kind;
    private Directions direction;
    private ExternalApp parent;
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
     * @return the direction kind the template applies to
     */
    public Directions getDirection() {
        return direction;
    }

    /**
     * @param direction the direction kind the template applies to
     */
    public void setDirection(Directions direction) {
        this.direction = direction;
    }

    /**
     * @return the owning external app
     */
    public ExternalApp getParent() {
        return parent;
    }

    /**
     * @param parent the owning external app
     */
    public void setParent(ExternalApp parent) {
        this.parent = parent;
    }

    /**
     * @return the rules (live list)
     */
    public List<FieldMappingRule> getRules() {
        return rules;
    }

    /**
     * @param rules the rules (live list)
     */
    public void setRules(List<FieldMappingRule> rules) {
        this.rules = rules;
    }

    /**
     * @return the value maps (live list)
     */
    public List<FieldMappingValueMap> getValueMaps() {
        return valueMaps;
    }

    /**
     * @param valueMaps the value maps (live list)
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
