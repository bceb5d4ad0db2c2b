/* Stand-in for the host's TeamForge part (not the real product): a field with its values. */
package com.galroto.ee.tracker.core.common.model;

/**
 * A field of document folders (or trackers) with its allowed values.
 */
public class Field {
    private final String name;
    private final FieldValue[] values;

    /**
     * @param name the field name
     * @param values the allowed values
     */
    public Field(String name, FieldValue[] values) {
        this.name = name;
        this.values = values;
    }

    /** @return the field name */
    public String getName() {
        return name;
    }

    /** @return the allowed values */
    public FieldValue[] getValues() {
        return values;
    }

    /**
     * One allowed value.
     */
    public static class FieldValue {
        private final String value;
        private final boolean isDefault;

        /**
         * @param value the value text
         * @param isDefault whether it is the default
         */
        public FieldValue(String value, boolean isDefault) {
            this.value = value;
            this.isDefault = isDefault;
        }

        /** @return the value text */
        public String getValue() {
            return value;
        }

        /** @return whether it is the default */
        public boolean isDefault() {
            return isDefault;
        }
    }
}
