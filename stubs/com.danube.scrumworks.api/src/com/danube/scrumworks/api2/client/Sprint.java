/* Stand-in for ScrumWorks' client library (not the real product): the sprint data class. */
package com.danube.scrumworks.api2.client;

import java.util.Date;

/**
 * A sprint of a team: its name and the days it starts and ends.
 */
public class Sprint {

    private String name;
    private Date startDate;
    private Date endDate;

    /**
     * @return the sprint's name, may be null or blank
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the sprint's name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the first day of the sprint
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the first day of the sprint
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * @return the last day of the sprint
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the last day of the sprint
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
