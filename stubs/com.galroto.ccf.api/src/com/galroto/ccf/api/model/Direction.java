/* Stand-in for the connector master's client library (not the real product): a landscape direction. */
package com.galroto.ccf.api.model;

/**
 * A direction of a landscape, run by one core process.
 */
public class Direction extends CcfEntity {

    private Directions directions;
    private Landscape landscape;
    private Boolean shouldStartAutomatically;

    /**
     * @return the direction kind
     */
    public Directions getDirections() {
        return directions;
    }

    /**
     * @param directions the direction kind
     */
    public void setDirections(Directions directions) {
        this.directions = directions;
    }

    /**
     * @return the landscape
     */
    public Landscape getLandscape() {
        return landscape;
    }

    /**
     * @param landscape the landscape
     */
    public void setLandscape(Landscape landscape) {
        this.landscape = landscape;
    }

    /**
     * @param description the description (not kept: nothing reads it)
     */
    public void setDescription(String description) {
    }

    /**
     * @return whether the core starts by itself
     */
    public Boolean getShouldStartAutomatically() {
        return shouldStartAutomatically;
    }

    /**
     * @param shouldStartAutomatically whether the core starts by itself
     */
    public void setShouldStartAutomatically(Boolean shouldStartAutomatically) {
        this.shouldStartAutomatically = shouldStartAutomatically;
    }
}
