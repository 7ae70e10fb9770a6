/*
 * Extends Spring's UserDetailsService, so loadUserByUsername remains the entry point for
 * authentication providers. It adds queries on authorities and on the logged-in user, groups
 * privileges by category, builds a user from an already loaded profile, and issues an OAuth2
 * access token for a client and user name.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.model.ApLoginOauthClientDetailsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginRoleEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginPrivileges;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.oauth2.common.OAuth2AccessToken;

/**
 * Loads login module users with their privileges as authorities, and answers questions about the
 * logged-in user.
 */
public interface IApLoginCustomUserDetailsService extends UserDetailsService {

    boolean userHasAuthority(String authority, String userName);

    long getLoggedInUserId();

    String getLoggedInUserName();

    /**
     * The result maps each category name to an inner map of strings.
     */
    Map<String, Map<String, String>> getPrivilegesByCategoryName(List<ApLoginPrivileges> privileges);

    boolean isRoleHasFullAccess(Collection<ApLoginRoleEntity> roles);

    OAuth2AccessToken getOAuth2AccessToken(ApLoginOauthClientDetailsEntity clientDetails, String eaUserName, boolean isCreated,
            String deploymentId, String loginSource);

    UserDetails loadUserByLdapUsername(ApLoginUserProfileEntity userProfile);
}
