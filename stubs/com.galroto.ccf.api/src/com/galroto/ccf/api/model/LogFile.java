/* Stand-in for the connector master's client library (not the real product): a core log file. */
package com.galroto.ccf.api.model;

import java.util.Date;

/**
 * A log file of the core of a direction, with its lines.
 */
public class LogFile {

    private String name;
    private Date lastModifiedDate;
    private String lastModifiedDateError;
    private long size;
    private Direction direction;
    private String contents;

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the file name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the last modification date, may be null
     */
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    /**
     * @param lastModifiedDate the last modification date, may be null
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * @return the text shown when the date is missing
     */
    public String getLastModifiedDateError() {
        return lastModifiedDateError;
    }

    /**
     * @param lastModifiedDateError the text shown when the date is missing
     */
    public void setLastModifiedDateError(String lastModifiedDateError) {
        this.lastModifiedDateError = lastModifiedDateError;
    }

    /**
     * @return the size in bytes
     */
    public long getSize() {
        return size;
    }

    /**
     * @param size the size in bytes
     */
    public void setSize(long size) {
        this.size = size;
    }

    /**
     * @return the direction whose core writes the log
     */
    public Direction getDirection() {
        return direction;
    }

    /**
     * @param direction the direction whose core writes the log
     */
    public void setDirection(Direction direction) {
        this.direction = direction;
    }

    /**
     * @return the text of the log
     */
    public String getContents() {
        return contents;
    }

    /**
     * @param contents the text of the log
     */
    public void setContents(String contents) {
        this.contents = contents;
    }
}
