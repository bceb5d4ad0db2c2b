/* Stand-in for the TeamForge server (not the real product): a stored user. */
package com.galroto.teamforge.api.server;

import com.galroto.teamforge.api.main.UserDO;

/**
 * A user as stored in the server's data file: the {@link UserDO} fields plus the password.
 */
public class UserData extends UserDO {
    private String password;

    /** @return the password */
    public String getPassword() {
        return password;
    }

    /** @param password the password */
    public void setPassword(String password) {
        this.password = password;
    }
}
