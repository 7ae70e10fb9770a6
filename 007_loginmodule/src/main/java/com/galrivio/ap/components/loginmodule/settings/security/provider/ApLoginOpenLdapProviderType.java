package com.galrivio.ap.components.loginmodule.settings.security.provider;

import org.springframework.stereotype.Component;

/**
 * OpenLDAP: users bind with their entry name below ldap.dn.
 */
@Component
public class ApLoginOpenLdapProviderType implements IApLoginLdapProviderType {

	@Override
	public String getLdapType() {
		return "OpenLDAP";
	}
}
