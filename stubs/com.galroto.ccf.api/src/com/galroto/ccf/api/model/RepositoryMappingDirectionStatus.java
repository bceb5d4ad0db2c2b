/* Stand-in for the connector master's client library (not the real product): synchronisation status. */
package com.galroto.ccf.api.model;

/**
 * Synchronisation status of a repository mapping direction.
 */
public enum RepositoryMappingDirectionStatus {
    /** Synchronisation is paused. */
    PAUSED,
    /** Synchronisation runs. */
    RUNNING
}
