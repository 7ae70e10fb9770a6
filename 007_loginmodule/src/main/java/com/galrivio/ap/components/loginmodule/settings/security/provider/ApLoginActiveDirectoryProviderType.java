package com.galrivio.ap.components.loginmodule.settings.security.provider;

import org.springframework.stereotype.Component;

/**
 * Active Directory: users bind as {@code <username>@<domain of ldap.dn>}.
 */
@Component
public class ApLoginActiveDirectoryProviderType implements IApLoginLdapProviderType {

	@Override
	public String getLdapType() {
		return "Active Directory";
	}
}
