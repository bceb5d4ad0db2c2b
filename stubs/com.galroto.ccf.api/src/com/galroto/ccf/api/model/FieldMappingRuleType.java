/* Stand-in for the connector master's client library (not the real product): type of a mapping rule. */
package com.galroto.ccf.api.model;

/**
 * Type of a mapping rule.
 */
public enum FieldMappingRuleType {
    /** A constant, under a condition. */
    CONDITIONAL_CONSTANT,
    /** A field, under a condition. */
    CONDITIONAL_FIELD,
    /** A field through a value map, under a condition. */
    CONDITIONAL_VALUE_MAP,
    /** A whole XSLT document. */
    CUSTOM_XSLT_DOCUMENT,
    /** An XSLT snippet. */
    CUSTOM_XSLT_SNIPPET,
    /** A constant. */
    DIRECT_CONSTANT,
    /** A field. */
    DIRECT_FIELD,
    /** A field through a value map. */
    DIRECT_VALUE_MAP,
    /** The layout of the source repository. */
    SOURCE_REPOSITORY_LAYOUT,
    /** The layout of the target repository. */
    TARGET_REPOSITORY_LAYOUT
}
