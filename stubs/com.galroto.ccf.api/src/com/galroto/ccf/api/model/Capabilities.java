/* Stand-in for the connector master's client library (not the real product): what a master supports. */
package com.galroto.ccf.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * What a master supports: its version, the version of its core and the participant kinds.
 */
public class Capabilities {

    private Version version;
    private Version coreVersion;
    private List<String> participantSystemKinds = new ArrayList<>();

    /**
     * @return the master version, null when unknown
     */
    public Version getVersion() {
        return version;
    }

    /**
     * @param version the master version, null when unknown
     */
    public void setVersion(Version version) {
        this.version = version;
    }

    /**
     * @return the core version, null when unknown
     */
    public Version getCoreVersion() {
        return coreVersion;
    }

    /**
     * @param coreVersion the core version, null when unknown
     */
    public void setCoreVersion(Version coreVersion) {
        this.coreVersion = coreVersion;
    }

    /**
     * @return the participant system kinds the master supports
     */
    public List<String> getParticipantSystemKinds() {
        return participantSystemKinds;
    }

    /**
     * @param participantSystemKinds the participant system kinds the master supports
     */
    public void setParticipantSystemKinds(List<String> participantSystemKinds) {
        this.participantSystemKinds = participantSystemKinds;
    }
}
