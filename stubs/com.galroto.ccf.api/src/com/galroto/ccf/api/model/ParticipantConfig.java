/* Stand-in for the connector master's client library (not the real product): a participant setting. */
package com.galroto.ccf.api.model;

/**
 * A key/value setting of a participant.
 */
public class ParticipantConfig extends CcfEntity {

    private long version;
    private String name;
    private String val;
    private Participant participant;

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
     * @return the participant
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * @param participant the participant
     */
    public void setParticipant(Participant participant) {
        this.participant = participant;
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
