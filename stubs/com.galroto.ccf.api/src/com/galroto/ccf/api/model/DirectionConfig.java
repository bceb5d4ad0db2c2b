/* Stand-in for the connector master's client library (not the real product): a direction setting. */
package com.galroto.ccf.api.model;

import java.util.Objects;

/**
 * A key/value setting of a direction. Two configs are equal when they have the same name and
 * belong to the same direction (same id and kind); the value and the config's own id do not count.
 */
public class DirectionConfig extends CcfEntity {

    private long version;
    private String name;
    private String val;
    private Direction direction;

    /**
     * @return the key
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the key
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the value
     */
    public String getVal() {
        return val;
    }

    /**
     * @param val the value
     */
    public void setVal(String val) {
        this.val = val;
    }

    /**
     * @return the direction
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * @param direction the direction
     */
    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * Equal when name and direction (id and kind) match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DirectionConfig)) {
            return false;
        }
        DirectionConfig other = (DirectionConfig) obj;
        return Objects.equals(name, other.name) && directionId() == other.directionId()
                && Objects.equals(directionKind(), other.directionKind());
    }

    /**
     * Built from name and direction only, so it stays stable while the value changes.
     */
    @Override
    public int hashCode() {
        return Objects.hash(name, Long.valueOf(directionId()), directionKind());
    }

    private long directionId() {
        return direction == null ? 0 : direction.getId();
    }

    private Directions directionKind() {
        return direction == null ? null : direction.getDirections();
    }

    /**
     * @return the version, changed by every update; an update carrying another version than the
     *         stored one fails as a mid-air collision
     */
    public long getVersion() {
        return version;
    }

    /**
     * @param version the version, changed by every update
     */
    public void setVersion(long version) {
        this.version = version;
    }
}
