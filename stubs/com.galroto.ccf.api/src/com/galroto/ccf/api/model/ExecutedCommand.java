/* Stand-in for the connector master's client library (not the real product): core command. */
package com.galroto.ccf.api.model;

/**
 * A command for a core process.
 */
public enum ExecutedCommand {
    /** Start the core. */
    START,
    /** Stop the core. */
    STOP
}
