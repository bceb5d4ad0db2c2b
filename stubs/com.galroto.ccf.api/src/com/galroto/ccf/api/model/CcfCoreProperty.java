/* Stand-in for the connector master's client library (not the real product): a configurable core property. */
package com.galroto.ccf.api.model;

/**
 * A configurable property of a core with its default value.
 */
public class CcfCoreProperty {

    private String name;
    private String labelName;
    private String value;
    private String toolTip;
    private String category;
    private String type;
    private Directions directions;

    /**
     * @return the property key
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the property key
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the label
     */
    public String getLabelName() {
        return labelName;
    }

    /**
     * @param labelName the label
     */
    public void setLabelName(String labelName) {
        this.labelName = labelName;
    }

    /**
     * @return the default value
     */
    public String getValue() {
        return value;
    }

    /**
     * @param value the default value
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * @return the tool tip, "|" marks a line break
     */
    public String getToolTip() {
        return toolTip;
    }

    /**
     * @param toolTip the tool tip, "|" marks a line break
     */
    public void setToolTip(String toolTip) {
        this.toolTip = toolTip;
    }

    /**
     * @return the category
     */
    public String getCategory() {
        return category;
    }

    /**
     * @param category the category
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * @return the value type, e.g. "Boolean" or "Integer"
     */
    public String getType() {
        return type;
    }

    /**
     * @param type the value type, e.g. "Boolean" or "Integer"
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the direction kind the property belongs to, null for both
     */
    public Directions getDirections() {
        return directions;
    }

    /**
     * @param directions the direction kind the property belongs to, null for both
     */
    public void setDirections(Directions directions) {
        this.directions = directions;
    }
}
