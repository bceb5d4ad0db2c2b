/* Stand-in for ScrumWorks' client library (not the real product): the team data class. */
package com.danube.scrumworks.api2.client;

/**
 * A team: its id and name.
 */
public class Team {

    private long id;
    private String name;

    /**
     * @return the team's id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the team's id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the team's name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the team's name
     */
    public void setName(String name) {
        this.name = name;
    }
}
