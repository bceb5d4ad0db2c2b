/* Stand-in for TeamForge's SOAP client library (not the real product): a field's data object. */
package com.galroto.teamforge.api.main;

/**
 * A field of a tracker or of a project's document folders, with its allowed values.
 */
public class FieldDO {
    /** Type of a free-text field. */
    public static final String FIELD_TYPE_TEXT = "text"; //$NON-NLS-1$
    /** Type of a field that takes one of its values. */
    public static final String FIELD_TYPE_SINGLE_SELECT = "singleSelect"; //$NON-NLS-1$
    /** Type of a field that takes any number of its values. */
    public static final String FIELD_TYPE_MULTI_SELECT = "multiSelect"; //$NON-NLS-1$

    private String name;
    private String fieldType;
    private FieldValueDO[] values = new FieldValueDO[0];

    /** @return the field name, e.g. {@code status} */
    public String getName() {
        return name;
    }

    /** @param name the field name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the field type, one of the {@code FIELD_TYPE_} constants; null when not given */
    public String getFieldType() {
        return fieldType;
    }

    /** @param fieldType the field type, one of the {@code FIELD_TYPE_} constants */
    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    /** @return the allowed values, never null */
    public FieldValueDO[] getValues() {
        return values;
    }

    /** @param values the allowed values */
    public void setValues(FieldValueDO[] values) {
        this.values = values == null ? new FieldValueDO[0] : values;
    }
}
