/* Stand-in for the connector master's client library (not the real product): common view of field mapping templates. */
package com.galroto.ccf.api.model;

import java.util.List;

/**
 * Common view of landscape and external-app field mapping templates. Templates sort by name
 * (ignoring case), then landscape templates before external-app ones, then by id.
 */
public interface IFieldMappingTemplate extends Comparable<IFieldMappingTemplate> {

    /**
     * @return the id, 0 when not stored yet
     */
    long getId();

    /**
     * @return the version, changed by every update
     */
    long getVersion();

    /**
     * @return the name
     */
    String getName();

    /**
     * @param name the name
     */
    void setName(String name);

    /**
     * @return the mapping kind
     */
    FieldMappingKind getKind();

    /**
     * @param kind the mapping kind
     */
    void setKind(FieldMappingKind kind);

    /**
     * @return the direction kind the template applies to
     */
    Directions getDirection();

    /**
     * @param direction the direction kind the template applies to
     */
    void setDirection(Directions direction);

    /**
     * @return the rules (live list)
     */
    List<FieldMappingRule> getRules();

    /**
     * @param rules the rules
     */
    void setRules(List<FieldMappingRule> rules);

    /**
     * @return the value maps (live list)
     */
    List<FieldMappingValueMap> getValueMaps();

    /**
     * @param valueMaps the value maps
     */
    void setValueMaps(List<FieldMappingValueMap> valueMaps);

    /**
     * Orders by name ignoring case, then by name, then landscape before external-app templates,
     * then by id.
     *
     * @param other the template to compare with
     * @return negative, zero or positive as this template sorts before, with or after other
     */
    @Override
    default int compareTo(IFieldMappingTemplate other) {
        String name = getName() == null ? "" : getName(); //$NON-NLS-1$
        String otherName = other.getName() == null ? "" : other.getName(); //$NON-NLS-1$
        int result = name.compareToIgnoreCase(otherName);
        if (result == 0) {
            result = name.compareTo(otherName);
        }
        if (result == 0) {
            result = Boolean.compare(this instanceof FieldMappingExternalAppTemplate,
                    other instanceof FieldMappingExternalAppTemplate);
        }
        if (result == 0) {
            result = Long.compare(getId(), other.getId());
        }
        return result;
    }
}
