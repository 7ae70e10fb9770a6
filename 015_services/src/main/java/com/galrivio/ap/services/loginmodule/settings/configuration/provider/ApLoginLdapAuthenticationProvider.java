/*
 * Authenticates a login against the directory when auth.provider is ldap. The Spring base class
 * first calls retrieveUser. That method sends the name and password through LDAPUserDetailsMapper
 * and passes the result to the custom user details service, which loads the local profile. The
 * base class then calls additionalAuthenticationChecks, which compares the submitted password with
 * the profile's stored password through the shared PasswordEncoder. Reserved super administrator
 * names fail lookup here, so the request can go on to the next provider.
 */
package com.galrivio.ap.services.loginmodule.settings.configuration.provider;

import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginCustomUserDetailsService;
import com.galrivio.ap.components.loginmodule.settings.security.LDAPUserDetailsMapper;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

/**
 * Comes before the database provider in the authentication manager, which refuses every user but
 * the super administrators outright in LDAP mode.
 */
@Component
@Order(Ordered.HIGHEST_PRECEDENCE)
public class ApLoginLdapAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    @Autowired
    private ApLoginCustomUserDetailsService userDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Autowired
    private LDAPUserDetailsMapper ldapUserDetailsMapper;

    @Autowired
    private Environment env;

    /**
     * Takes part only with auth.provider=ldap.
     */
    @Override
    public boolean supports(Class<?> authentication) {
        // A missing property compares as false, so this provider stays out of the chain unless
        // LDAP mode is set explicitly. Any letter case of ldap counts.
        return "ldap".equalsIgnoreCase(env.getProperty("auth.provider")) && super.supports(authentication);
    }

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        // An empty stored password is refused before matching, so a profile without a local
        // password fails here instead of reaching the encoder.
        if (authentication.getCredentials() == null || userDetails.getPassword() == null
                || userDetails.getPassword().isEmpty()) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
        else if (!this.passwordEncoder.matches((String) authentication.getCredentials(), userDetails.getPassword())) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");

        }
    }

    /**
     * Binds to the directory with the given name and password and maps the user to its local
     * profile. The reserved super administrators are left to the database provider.
     */
    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        // This check runs before the directory bind, so a super administrator's password is never
        // sent to the directory.
        if (ApLoginUserConstants.SUPER_ADMIN_LIST.contains(username)) {
            throw new UsernameNotFoundException(username);
        }
        // The cast assumes the token carries its password as a String.
        return this.userDetailsService.loadUserByLdapUsername(
                ldapUserDetailsMapper.mapUserFromLdap(username, (String) authentication.getCredentials()));
    }

}
