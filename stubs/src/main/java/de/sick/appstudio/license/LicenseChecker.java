package de.sick.appstudio.license;

/**
 * Stand-in for the outside licence library's LicenseChecker, which checks the signature of the
 * licence file. The library cannot be had, so this stand-in always refuses: no licence is valid,
 * there is no licence key and no licensee name. It reads no file and makes no key.
 */
public class LicenseChecker {

    private Permission permission = new Permission(null);

    public LicenseChecker() {
        // nothing to load: the stand-in checks nothing and refuses everything
    }

    /**
     * Takes note of the licence file only; its content is never read or trusted.
     */
    public void setPermission(java.io.File file) {
        this.permission = new Permission(null);
    }

    public Permission getPermission() {
        return permission;
    }

    public String getName() {
        return "";
    }

    public boolean isValid() {
        return false;
    }

    public String getLicenseKey() {
        return null;
    }
}
