/* Stand-in for ScrumWorks' client library (not the real product): the theme data class. */
package com.danube.scrumworks.api2.client;

/**
 * A theme of a product, known by its name.
 */
public class Theme {

    private long productId;
    private String name;

    /**
     * @return the id of the product the theme belongs to
     */
    public long getProductId() {
        return productId;
    }

    /**
     * @param productId the id of the product the theme belongs to
     */
    public void setProductId(long productId) {
        this.productId = productId;
    }

    /**
     * @return the theme's name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the theme's name
     */
    public void setName(String name) {
        this.name = name;
    }
}
