/* Stand-in for ScrumWorks' client library (not the real product): the sprint data class. */
package com.danube.scrumworks.api2.client;

import java.util.Date;

/**
 * A sprint of a team on a product: its name and the days it starts and ends.
 */
public class Sprint {

    private long teamId;
    private long productId;
    private String name;
    private Date startDate;
    private Date endDate;

    /**
     * @return the id of the team that runs the sprint
     */
    public long getTeamId() {
        return teamId;
    }

    /**
     * @param teamId the id of the team that runs the sprint
     */
    public void setTeamId(long teamId) {
        this.teamId = teamId;
    }

    /**
     * @return the id of the product the sprint works on
     */
    public long getProductId() {
        return productId;
    }

    /**
     * @param productId the id of the product the sprint works on
     */
    public void setProductId(long productId) {
        this.productId = productId;
    }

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
