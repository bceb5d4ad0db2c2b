/* Stand-in for TeamForge's SOAP client library (not the real product): a field value's data object. */
package com.galroto.teamforge.api.main;

/**
 * One allowed value of a {@link FieldDO} and whether it is the field's default.
 */
public class FieldValueDO {
    private String value;
    private boolean isDefault;

    /** @return the value text */
    public String getValue() {
        return value;
    }

    /** @param value the value text */
    public void setValue(String value) {
        this.value = value;
    }

    /** @return whether this is the field's default value */
    public boolean isDefault() {
        return isDefault;
    }

    /** @param isDefault whether this is the field's default value */
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
