/* Stand-in for ScrumWorks' client library (not the real product): the team data class. */
package com.danube.scrumworks.api2.client;

/**
 * A team, known by its name.
 */
public class Team {

    private String name;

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
