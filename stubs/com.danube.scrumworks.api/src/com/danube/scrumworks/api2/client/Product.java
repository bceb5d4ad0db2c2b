/* Stand-in for ScrumWorks' client library (not the real product): the product data class. */
package com.danube.scrumworks.api2.client;

/**
 * A product: its id and name.
 */
public class Product {

    private long id;
    private String name;

    /**
     * @return the product's id
     */
    public long getId() {
        return id;
    }

    /**
     * @param id the product's id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * @return the product's name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the product's name
     */
    public void setName(String name) {
        this.name = name;
    }
}
