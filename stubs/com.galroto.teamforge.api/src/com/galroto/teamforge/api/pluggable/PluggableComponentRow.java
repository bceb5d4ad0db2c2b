/* Stand-in for TeamForge's SOAP client library (not the real product): an integrated application row. */
package com.galroto.teamforge.api.pluggable;

/**
 * An integrated application (pluggable component) registered on the TeamForge server.
 */
public class PluggableComponentRow {
    private String id;
    private String name;
    private String baseurl;
    private boolean enabled;

    /** @return the plug id, e.g. {@code plugin1001} */
    public String getId() {
        return id;
    }

    /** @param id the plug id */
    public void setId(String id) {
        this.id = id;
    }

    /** @return the display name */
    public String getName() {
        return name;
    }

    /** @param name the display name */
    public void setName(String name) {
        this.name = name;
    }

    /** @return the application's base URL */
    public String getBaseurl() {
        return baseurl;
    }

    /** @param baseurl the application's base URL */
    public void setBaseurl(String baseurl) {
        this.baseurl = baseurl;
    }

    /** @return whether the application is enabled */
    public boolean getEnabled() {
        return enabled;
    }

    /** @param enabled whether the application is enabled */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
