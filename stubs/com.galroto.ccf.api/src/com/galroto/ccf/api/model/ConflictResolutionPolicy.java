/* Stand-in for the connector master's client library (not the real product): how a direction resolves conflicts. */
package com.galroto.ccf.api.model;

/**
 * What a direction does when the target artifact changed since the last synchronisation.
 */
public enum ConflictResolutionPolicy {
    /** Do not update the target artifact. */
    alwaysIgnore,
    /** Overwrite the target artifact. */
    alwaysOverride,
    /** Overwrite the target artifact and ignore locks. */
    alwaysOverrideAndIgnoreLocks,
    /** Store the artifact in the hospital. */
    quarantineArtifact
}
