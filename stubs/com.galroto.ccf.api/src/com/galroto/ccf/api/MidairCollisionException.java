/* Stand-in for the connector master's client library (not the real product): the failure of an
 * update whose caller holds an outdated copy. */
package com.galroto.ccf.api;

/**
 * Thrown when an update carries an older version than the stored object (mid-air collision).
 * {@link CcfMasterClient#isMidairCollision(Exception)} recognises it.
 */
class MidairCollisionException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the message
     */
    MidairCollisionException(String message) {
        super(message);
    }
}
