/* Stand-in for the connector master's client library (not the real product): one mapping rule. */
package com.galroto.ccf.api.model;

/**
 * One mapping rule of a field mapping or template.
 */
public class FieldMappingRule {

    private FieldMappingRuleType type;
    private String name;
    private String description;
    private String condition;
    private String source;
    private boolean sourceIsTopLevelAttribute;
    private String target;
    private boolean targetIsTopLevelAttribute;
    private String valueMap;
    private String xmlContent;

    /**
     * @return the rule type
     */
    public FieldMappingRuleType getType() {
        return type;
    }

    /**
     * @param type the rule type
     */
    public void setType(FieldMappingRuleType type) {
        this.type = type;
    }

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
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the condition
     */
    public String getCondition() {
        return condition;
    }

    /**
     * @param condition the condition
     */
    public void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * @return the source field
     */
    public String getSource() {
        return source;
    }

    /**
     * @param source the source field
     */
    public void setSource(String source) {
        this.source = source;
    }

    /**
     * @return the flag whether the source is a top-level attribute
     */
    public boolean getSourceIsTopLevelAttribute() {
        return sourceIsTopLevelAttribute;
    }

    /**
     * @param sourceIsTopLevelAttribute the flag whether the source is a top-level attribute
     */
    public void setSourceIsTopLevelAttribute(boolean sourceIsTopLevelAttribute) {
        this.sourceIsTopLevelAttribute = sourceIsTopLevelAttribute;
    }

    /**
     * @return the target field
     */
    public String getTarget() {
        return target;
    }

    /**
     * @param target the target field
     */
    public void setTarget(String target) {
        this.target = target;
    }

    /**
     * @return the flag whether the target is a top-level attribute
     */
    public boolean getTargetIsTopLevelAttribute() {
        return targetIsTopLevelAttribute;
    }

    /**
     * @param targetIsTopLevelAttribute the flag whether the target is a top-level attribute
     */
    public void setTargetIsTopLevelAttribute(boolean targetIsTopLevelAttribute) {
        this.targetIsTopLevelAttribute = targetIsTopLevelAttribute;
    }

    /**
     * @return the name of the value map used
     */
    public String getValueMap() {
        return valueMap;
    }

    /**
     * @param valueMap the name of the value map used
     */
    public void setValueMap(String valueMap) {
        this.valueMap = valueMap;
    }

    /**
     * @return the XSLT, layout XML or constant value
     */
    public String getXmlContent() {
        return xmlContent;
    }

    /**
     * @param xmlContent the XSLT, layout XML or constant value
     */
    public void setXmlContent(String xmlContent) {
        this.xmlContent = xmlContent;
    }
}
