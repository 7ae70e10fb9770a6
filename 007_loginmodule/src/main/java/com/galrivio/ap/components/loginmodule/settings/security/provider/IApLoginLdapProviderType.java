package com.galrivio.ap.components.loginmodule.settings.security.provider;

/**
 * A kind of LDAP directory the login module can sign users in against. Every bean of this type
 * adds its type name to the providers accepted by the LDAP settings (ldap.provider).
 */
public interface IApLoginLdapProviderType {

	/**
	 * @return the type name as written in ldap.provider
	 */
	String getLdapType();
}
