/* Stand-in for the connector master's client library (not the real product): a system of a landscape. */
package com.galroto.ccf.api.model;

/**
 * A system that takes part in a landscape, e.g. of kind "TF" or "QC".
 */
public class Participant extends CcfEntity {

    private long version;
    private String systemId;
    private String systemKind;
    private String description;
    private String timezone;
    private String prefix;

    /**
     * @return the display id
     */
    public String getSystemId() {
        return systemId;
    }

    /**
     * @param systemId the display id
     */
    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    /**
     * @return the system kind
     */
    public String getSystemKind() {
        return systemKind;
    }

    /**
     * @param systemKind the system kind
     */
    public void setSystemKind(String systemKind) {
        this.systemKind = systemKind;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the time zone id
     */
    public String getTimezone() {
        return timezone;
    }

    /**
     * @param timezone the time zone id
     */
    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    /**
     * @return the configuration key prefix
     */
    public String getPrefix() {
        return prefix;
    }

    /**
     * @param prefix the configuration key prefix
     */
    public void setPrefix(String prefix) {
        this.prefix = prefix;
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
