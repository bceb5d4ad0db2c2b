/* Stand-in for the connector master's client library (not the real product): a pair of repositories. */
package com.galroto.ccf.api.model;

import java.util.Objects;

/**
 * A pair of repositories (TeamForge and participant side) of an external app. Two mappings are
 * equal when id and both repository ids match, so a fresh copy equals an earlier one.
 */
public class RepositoryMapping extends CcfEntity {

    private ExternalApp externalApp;
    private String teamForgeRepositoryId;
    private String participantRepositoryId;
    private String description;

    /**
     * @return the external app
     */
    public ExternalApp getExternalApp() {
        return externalApp;
    }

    /**
     * @param externalApp the external app
     */
    public void setExternalApp(ExternalApp externalApp) {
        this.externalApp = externalApp;
    }

    /**
     * @return the TeamForge repository id
     */
    public String getTeamForgeRepositoryId() {
        return teamForgeRepositoryId;
    }

    /**
     * @param teamForgeRepositoryId the TeamForge repository id
     */
    public void setTeamForgeRepositoryId(String teamForgeRepositoryId) {
        this.teamForgeRepositoryId = teamForgeRepositoryId;
    }

    /**
     * @return the participant repository id
     */
    public String getParticipantRepositoryId() {
        return participantRepositoryId;
    }

    /**
     * @param participantRepositoryId the participant repository id
     */
    public void setParticipantRepositoryId(String participantRepositoryId) {
        this.participantRepositoryId = participantRepositoryId;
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
     * Equal when id, TeamForge repository id and participant repository id match.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RepositoryMapping)) {
            return false;
        }
        RepositoryMapping other = (RepositoryMapping) obj;
        return getId() == other.getId() && Objects.equals(teamForgeRepositoryId, other.teamForgeRepositoryId)
                && Objects.equals(participantRepositoryId, other.participantRepositoryId);
    }

    /**
     * Built from the same values as {@link #equals(Object)}.
     */
    @Override
    public int hashCode() {
        return Objects.hash(Long.valueOf(getId()), teamForgeRepositoryId, participantRepositoryId);
    }
}
