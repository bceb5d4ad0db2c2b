/* Stand-in for the connector master's client library (not the real product): the landscape of a master. */
package com.galroto.ccf.api.model;

/**
 * The landscape of a master: TeamForge and one other participant.
 */
public class Landscape extends CcfEntity {

    private String name;
    private Participant teamForge;
    private Participant participant;
    private String plugId;

    /**
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the TeamForge participant
     */
    public Participant getTeamForge() {
        return teamForge;
    }

    /**
     * @param teamForge the TeamForge participant
     */
    public void setTeamForge(Participant teamForge) {
        this.teamForge = teamForge;
    }

    /**
     * @return the other participant
     */
    public Participant getParticipant() {
        return participant;
    }

    /**
     * @param participant the other participant
     */
    public void setParticipant(Participant participant) {
        this.participant = participant;
    }

    /**
     * @return the plug id
     */
    public String getPlugId() {
        return plugId;
    }

    /**
     * @param plugId the plug id
     */
    public void setPlugId(String plugId) {
        this.plugId = plugId;
    }
}
