/* Stand-in for the connector master's client library (not the real product): a user of the stand-in master. */
package com.galroto.ccf.api;

/**
 * A user the stand-in master accepts, see {@link MasterData#getUsers()}.
 */
public class MasterUser {

    private String username;
    private String password;

    /**
     * @return the user name
     */
    public String getUsername() {
        return username;
    }

    /**
     * @param username the user name
     */
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * @return the password in plain text
     */
    public String getPassword() {
        return password;
    }

    /**
     * @param password the password in plain text
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
