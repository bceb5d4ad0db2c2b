/* Stand-in for the connector master's client library (not the real product): run state of a core process. */
package com.galroto.ccf.api.model;

/**
 * Run state of the core process of a direction.
 */
public enum CoreState {
    /** The core does not answer. */
    NOT_RESPONDING,
    /** The core runs. */
    STARTED,
    /** The core is starting. */
    STARTING,
    /** The core is stopped. */
    STOPPED,
    /** The core is stopping. */
    STOPPING
}
