/* Stand-in for the connector master's client library (not the real product): scope of a field mapping. */
package com.galroto.ccf.api.model;

/**
 * Where the rules of a field mapping live.
 */
public enum FieldMappingScope {
    /** A mapping built into the core. */
    CCF_CORE,
    /** Linked to a template of the external app. */
    EXTERNAL_APP,
    /** Linked to a template of the landscape. */
    LANDSCAPE,
    /** Owns its rules. */
    REPOSITORY_MAPPING_DIRECTION
}
