package com.galroto.ccf.ui;

/**
 * A user name and password pair, as entered for a participant server.
 */
public class Credentials {

    private final String user;

    private final String password;

    /**
     * Creates the pair.
     *
     * @param user
     *            user name
     * @param password
     *            plain password
     */
    public Credentials(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /**
     * Returns the user name.
     */
    public String getUser() {
        return user;
    }

    /**
     * Returns the plain password.
     */
    public String getPassword() {
        return password;
    }
}
