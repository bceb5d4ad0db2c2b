/* Stand-in for TeamForge's SOAP client library (not the real product): a user's data object. */
package com.galroto.teamforge.api.main;

/**
 * A TeamForge user: user name, full name, e-mail address and the site-administrator flag.
 */
public class UserDO {
    private String username;
    private String fullName;
    private String email;
    private boolean superUser;

    /** @return the user name (also the user's id) */
    public String getUsername() {
        return username;
    }

    /** @param username the user name */
    public void setUsername(String username) {
        this.username = username;
    }

    /** @return the full name */
    public String getFullName() {
        return fullName;
    }

    /** @param fullName the full name */
    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    /** @return the e-mail address, may be null */
    public String getEmail() {
        return email;
    }

    /** @param email the e-mail address */
    public void setEmail(String email) {
        this.email = email;
    }

    /** @return whether the user is a site administrator */
    public boolean getSuperUser() {
        return superUser;
    }

    /** @param superUser whether the user is a site administrator */
    public void setSuperUser(boolean superUser) {
        this.superUser = superUser;
    }
}
