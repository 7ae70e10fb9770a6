package de.sick.appstudio.license;

import java.time.Instant;

/**
 * Stand-in for the outside licence library's Permission, the parsed and signature-checked content
 * of a licence. The library cannot be had, so this stand-in always refuses: whatever text it is
 * given, the key does not check, the permission is invalid and expired, and it carries no type
 * data, products, names or expiry date.
 */
public class Permission {

    public Permission(String licenseXml) {
        // the licence text is not parsed: the stand-in trusts no licence
    }

    /** Empty type data as JSON text. */
    public String getType() {
        return "{}";
    }

    public boolean isExpired() {
        return true;
    }

    public boolean checkKey() {
        return false;
    }

    public boolean isValid() {
        return false;
    }

    public String getCompany() {
        return "";
    }

    public String getCompanyID() {
        return "";
    }

    public String getContact() {
        return "";
    }

    /** Never null; empty, so neither "unlimited" nor a date. */
    public String getExpiration() {
        return "";
    }

    public Instant getExpirationDate() {
        return null;
    }

    public String[] getProducts() {
        return new String[0];
    }

    public String[] getFullNames() {
        return new String[0];
    }
}
