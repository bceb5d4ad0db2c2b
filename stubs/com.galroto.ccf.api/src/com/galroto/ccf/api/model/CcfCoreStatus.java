/* Stand-in for the connector master's client library (not the real product): run state of a core. */
package com.galroto.ccf.api.model;

/**
 * Run state of the core process of one direction.
 */
public class CcfCoreStatus {

    private Direction direction;
    private CoreState currentStatus;

    /**
     * @return the direction of the core
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * @param direction the direction of the core
     */
    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * @return the current state
     */
    public CoreState getCurrentStatus() {
        return currentStatus;
    }

    /**
     * @param currentStatus the current state
     */
    public void setCurrentStatus(CoreState currentStatus) {
        this.currentStatus = currentStatus;
    }
}
