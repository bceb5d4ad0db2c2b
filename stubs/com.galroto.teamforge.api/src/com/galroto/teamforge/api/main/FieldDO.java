/* Stand-in for TeamForge's SOAP client library (not the real product): a field's data object. */
package com.galroto.teamforge.api.main;

/**
 * A field of a tracker or of a project's document folders, with its allowed values.
 */
public class FieldDO {
    private String name;
    private FieldValueDO[] values = new FieldValueDO[0];

    /** @return the field name, e.g. {@code status} */
    public String getName() {
        return name;
    }

    /** @param name the field name */
    public void setName(String name) {
        this.name = name;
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
