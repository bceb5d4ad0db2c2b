/* Stand-in for the connector master's client library (not the real product): kind of a field mapping. */
package com.galroto.ccf.api.model;

/**
 * How a field mapping is expressed.
 */
public enum FieldMappingKind {
    /** A hand-written XSLT document. */
    CUSTOM_XSLT,
    /** A graphical mapping made with MapForce. */
    MAPFORCE,
    /** A list of mapping rules. */
    MAPPING_RULES
}
