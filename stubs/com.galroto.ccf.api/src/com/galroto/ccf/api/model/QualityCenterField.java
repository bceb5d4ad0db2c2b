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
    private String userLabel;
    private boolean multiValue;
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
     * @param editStyle the edit style (not kept: nothing reads it)
     */
    public void setEditStyle(String editStyle) {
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
     * @param history the history flag (not kept: nothing reads it)
     */
    public void setHistory(boolean history) {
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
     * @param required the required flag (not kept: nothing reads it)
     */
    public void setRequired(boolean required) {
    }

    /**
     * @param supportsHistory the flag whether history is supported (not kept: nothing reads it)
     */
    public void setSupportsHistory(boolean supportsHistory) {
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
