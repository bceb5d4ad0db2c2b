/* Stand-in for ScrumWorks' client library (not the real product): the user data class. */
package com.danube.scrumworks.api2.client;

/**
 * A user: login name, display name and e-mail address.
 */
public class User {

    private String userName;
    private String name;
    private String email;

    /**
     * @return the login name
     */
    public String getUserName() {
        return userName;
    }

    /**
     * @param userName the login name
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    /**
     * @return the display name, may be null
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the display name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * @return the e-mail address, may be null
     */
    public String getEmail() {
        return email;
    }

    /**
     * @param email the e-mail address
     */
    public void setEmail(String email) {
        this.email = email;
    }
}
