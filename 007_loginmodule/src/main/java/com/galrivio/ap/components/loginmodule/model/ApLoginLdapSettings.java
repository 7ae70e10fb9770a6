/*
 * Mutable holder for the LDAP settings: dn, server URL, user name, password, provider and search
 * filter. Every field is a String with a plain getter and setter and no checks, so any unset field
 * reads as null.
 */
package com.galrivio.ap.components.loginmodule.model;

/**
 * The LDAP settings held in the ldap.config file.
 */
public class ApLoginLdapSettings {

	private String dn;
	private String ldapUrl;
	private String ldapPassword;
	private String ldapProvider;
	private String searchFilter;
	private String ldapUsername;

	public String getDn() {
		return dn;
	}

	public void setDn(String dn) {
		this.dn = dn;
	}

	public String getLdapUrl() {
		return ldapUrl;
	}

	public void setLdapUrl(String ldapUrl) {
		this.ldapUrl = ldapUrl;
	}

	public String getLdapPassword() {
		return ldapPassword;
	}

	public void setLdapPassword(String ldapPassword) {
		this.ldapPassword = ldapPassword;
	}

	public String getLdapProvider() {
		return ldapProvider;
	}

	public void setLdapProvider(String ldapProvider) {
		this.ldapProvider = ldapProvider;
	}

	public String getSearchFilter() {
		return searchFilter;
	}

	public void setSearchFilter(String searchFilter) {
		this.searchFilter = searchFilter;
	}

	public String getLdapUsername() {
		return ldapUsername;
	}

	public void setLdapUsername(String ldapUsername) {
		this.ldapUsername = ldapUsername;
	}
}
