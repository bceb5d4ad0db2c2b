/* Stand-in for the connector master's client library (not the real product): a version number. */
package com.galroto.ccf.api.model;

/**
 * A version number major.minor.patch.
 */
public class Version {

    private int major;
    private int minor;
    private int patch;

    /**
     * Creates version 0.0.0.
     */
    public Version() {
    }

    /**
     * @param major the major number
     * @param minor the minor number
     * @param patch the patch number
     * @param revision the revision text (not kept: it takes part in no comparison)
     */
    public Version(int major, int minor, int patch, String revision) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * @return the major number
     */
    public int getMajor() {
        return major;
    }

    /**
     * @param major the major number
     */
    public void setMajor(int major) {
        this.major = major;
    }

    /**
     * @return the minor number
     */
    public int getMinor() {
        return minor;
    }

    /**
     * @param minor the minor number
     */
    public void setMinor(int minor) {
        this.minor = minor;
    }

    /**
     * @return the patch number
     */
    public int getPatch() {
        return patch;
    }

    /**
     * @param patch the patch number
     */
    public void setPatch(int patch) {
        this.patch = patch;
    }

    /**
     * @param other the version to compare with
     * @return true when this version is the same as or newer than other (major, then minor,
     *         then patch)
     */
    public boolean isNewerThanOrEqualTo(Version other) {
        if (major != other.major) {
            return major > other.major;
        }
        if (minor != other.minor) {
            return minor > other.minor;
        }
        return patch >= other.patch;
    }
}
