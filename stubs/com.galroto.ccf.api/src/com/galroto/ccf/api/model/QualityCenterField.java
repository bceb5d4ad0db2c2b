/* Stand-in for the connector master's client library (not the real product): a Quality Center field description. */
package com.galroto.ccf.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Description of a Quality Center field.
 */
public class QualityCenterField {

    private String columnName;
    private String columnType;
    private String editStyle;
    private String userLabel;
    private boolean history;
    private boolean multiValue;
    private boolean required;
    private boolean supportsHistory;
    private List<String> fieldValues = new ArrayList<>();

    /**
     * @return the column name
     */
    public String getColumnName() {
        return columnName;
    }

    /**
     * @param columnName the column name
     */
    public void setColumnName(String columnName) {
        this.columnName = columnName;
    }

    /**
     * @return the column type
     */
    public String getColumnType() {
        return columnType;
    }

    /**
     * @param columnType the column type
     */
    public void setColumnType(String columnType) {
        this.columnType = columnType;
    }

    /**
     * @return the edit style
     */
    public String getEditStyle() {
        return editStyle;
    }

    /**
     * @param editStyle the edit style
     */
    public void setEditStyle(String editStyle) {
        this.editStyle = editStyle;
    }

    /**
     * @return the user label
     */
    public String getUserLabel() {
        return userLabel;
    }

    /**
     * @param userLabel the user label
     */
    public void setUserLabel(String userLabel) {
        this.userLabel = userLabel;
    }

    /**
     * @return the history flag
     */
    public boolean isHistory() {
        return history;
    }

    /**
     * @param history the history flag
     */
    public void setHistory(boolean history) {
        this.history = history;
    }

    /**
     * @return the multi-value flag
     */
    public boolean isMultiValue() {
        return multiValue;
    }

    /**
     * @param multiValue the multi-value flag
     */
    public void setMultiValue(boolean multiValue) {
        this.multiValue = multiValue;
    }

    /**
     * @return the required flag
     */
    public boolean isRequired() {
        return required;
    }

    /**
     * @param required the required flag
     */
    public void setRequired(boolean required) {
        this.required = required;
    }

    /**
     * @return the flag whether history is supported
     */
    public boolean isSupportsHistory() {
        return supportsHistory;
    }

    /**
     * @param supportsHistory the flag whether history is supported
     */
    public void setSupportsHistory(boolean supportsHistory) {
        this.supportsHistory = supportsHistory;
    }

    /**
     * @return the allowed values
     */
    public List<String> getFieldValues() {
        return fieldValues;
    }

    /**
     * @param fieldValues the allowed values
     */
    public void setFieldValues(List<String> fieldValues) {
        this.fieldValues = fieldValues;
    }
}
