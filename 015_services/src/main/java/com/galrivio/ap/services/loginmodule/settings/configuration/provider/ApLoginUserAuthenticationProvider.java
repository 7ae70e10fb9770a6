/*
 * Authenticates logins against the local user store. retrieveUser first decides, from
 * auth.provider and the super administrator list, whether the user may be loaded at all. The base
 * class then calls additionalAuthenticationChecks, which compares the submitted password with the
 * stored one through the PasswordEncoder. Both steps fail with the same INVALID_CREDENTIALS error,
 * so a caller cannot tell a refused mode from a wrong password.
 */
package com.galrivio.ap.services.loginmodule.settings.configuration.provider;

import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.settings.security.IApLoginCustomUserDetailsService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.authentication.dao.AbstractUserDetailsAuthenticationProvider;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class ApLoginUserAuthenticationProvider extends AbstractUserDetailsAuthenticationProvider {

    private static final Logger log = LoggerFactory.getLogger(ApLoginUserAuthenticationProvider.class);

    @Autowired
    private Environment env;

    @Autowired
    private IApLoginCustomUserDetailsService userDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    @Override
    protected void additionalAuthenticationChecks(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication) {
        if (authentication.getCredentials() == null || userDetails.getPassword() == null) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
        else if (!passwordEncoder.matches((String) authentication.getCredentials(), userDetails.getPassword())) {
            // Only the username is logged, never the submitted password.
            log.info("Password not matched for username {}", userDetails.getUsername());
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
    }

    @Override
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication) {
        // When auth.provider is not set, database mode is assumed.
        String authProvider = (null != env.getProperty("auth.provider")) ? env.getProperty("auth.provider")
                : ApLoginUserConstants.AuthProviders.DB.toString();
        // Because && binds tighter than ||, this reads as "database mode, or a super administrator
        // name". With auth.provider=ldap, an ordinary user is refused here, but a super
        // administrator is still loaded from the store.
        if (null != authProvider && authProvider.equalsIgnoreCase(ApLoginUserConstants.AuthProviders.DB.toString())
                || ApLoginUserConstants.SUPER_ADMIN_LIST.contains(username)) {
            return this.userDetailsService.loadUserByUsername(username);
        }
        else {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
    }
}
