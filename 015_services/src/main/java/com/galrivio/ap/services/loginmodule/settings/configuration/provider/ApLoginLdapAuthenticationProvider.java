package com.galrivio.ap.services.loginmodule.settings.configuration.provider;

import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.settings.security.ApLoginCustomUserDetailsService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@Component
public class ApLoginLdapAuthenticationProvider {

    @Autowired
    private ApLoginCustomUserDetailsService userDetailsService;

    @Autowired
    private PasswordEncoder passwordEncoder;

    /**
     * Both failure paths throw the same INVALID_CREDENTIALS message, so a caller cannot tell a
     * missing password from a wrong one.
     */
    protected void additionalAuthenticationChecks(UserDetails userDetails,
            UsernamePasswordAuthenticationToken authentication) throws AuthenticationException {
        // An empty stored password is rejected here, before the encoder is ever asked to compare
        // against it.
        if (authentication.getCredentials() == null || userDetails.getPassword() == null
                || userDetails.getPassword().isEmpty()) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
        else if (!this.passwordEncoder.matches((String) authentication.getCredentials(), userDetails.getPassword())) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");

        }
    }

    /**
     * The token argument is not consulted; lookup is by username alone.
     */
    protected UserDetails retrieveUser(String username, UsernamePasswordAuthenticationToken authentication)
            throws AuthenticationException {
        return this.userDetailsService.loadUserByUsername(username);
    }

}
