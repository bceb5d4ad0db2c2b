/* Stand-in for the connector master's client library (not the real product): direction kind. */
package com.galroto.ccf.api.model;

/**
 * Kind of a direction: forward is TeamForge to the participant, reverse the other way.
 */
public enum Directions {
    /** TeamForge to the participant. */
    FORWARD,
    /** Participant to TeamForge. */
    REVERSE
}
