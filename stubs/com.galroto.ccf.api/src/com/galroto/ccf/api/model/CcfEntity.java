/* Stand-in for the connector master's client library (not the real product): common base of stored entities. */
package com.galroto.ccf.api.model;

/**
 * Common base of the entities a master stores. An id of 0 means "not stored yet".
 */
public abstract class CcfEntity {

    private long id;

    /**
     * @return the id given by the master, 0 when not stored yet
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the id
     */
    public void setId(long id) {
        this.id = id;
    }
}
