/*
 * Looks up login users in the profile repository and turns their groups, roles and privileges into
 * Spring Security authorities. Those authorities are then used either to build a UserDetails for
 * authentication or to issue OAuth2 access tokens. loadUserByUsername, userHasAuthority and
 * getLoggedInUserId pick their query by login source: "openid" users are found by username and
 * source alone, others also by a deployment id that util.checkAndResetDeploymentIdIfSickadminUser
 * may adjust first. getPrivileges feeding getGrantedAuthorities is the shared authority pipeline
 * behind every method that returns authorities. The two token methods also rewrite and persist a
 * non-default user's groups before reading authorities from them.
 */
package com.galrivio.ap.components.loginmodule.settings.security;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginOauthClientDetailsEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginPrivilegesEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginRoleEntity;
import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.ApLoginGroupService;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.components.loginmodule.service.object.ApLoginPrivileges;
import com.galrivio.ap.components.loginmodule.settings.configuration.constant.ApLoginUserConstants;
import com.galrivio.ap.components.loginmodule.settings.errors.ApLoginBadCredentialsException;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import java.io.Serializable;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang3.ObjectUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.security.authentication.InsufficientAuthenticationException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.OAuth2ClientContext;
import org.springframework.security.oauth2.common.OAuth2AccessToken;
import org.springframework.security.oauth2.provider.OAuth2Authentication;
import org.springframework.security.oauth2.provider.OAuth2Request;
import org.springframework.security.oauth2.provider.token.DefaultTokenServices;
import org.springframework.security.oauth2.provider.token.TokenStore;
import org.springframework.security.oauth2.provider.token.store.JwtAccessTokenConverter;
import org.springframework.stereotype.Service;

/**
 * This class provides implementation for spring UserDetailsService and provides
 * definition for the loadUserByUsername method which used to identify the
 * valid user and also map the permission for that user.
 *
 */
@Service
public class ApLoginCustomUserDetailsService implements IApLoginCustomUserDetailsService {

    private final Logger LOG = LoggerFactory.getLogger(ApLoginCustomUserDetailsService.class);
    private final IApLoginUserProfileRepository userRepository;
    @Autowired
    @Lazy
    private ApLoginGroupService apLoginGroupService;
    @Autowired
    private TokenStore tokenStore;
    @Autowired
    private JwtAccessTokenConverter jwtAccessTokenConverter;
    @Autowired
    private ApLoginUtility util;
    /**
     * Spring injects a proxy that delegates to the request bound to the current thread, so each
     * call reads attributes of whichever request is being handled.
     */
    @Autowired
    private HttpServletRequest request;

	@Autowired
	private Environment env;
	@Autowired
	IApLoginSettingsService apLoginSettingService;
	@Autowired
	private ApLoginUtility apLoginUtility;
	/**
	 * Holds the OAuth2 client's current access token; when one is present, its id_token entry is
	 * copied into the issued token's extension properties.
	 */
	@Autowired
	OAuth2ClientContext context;
    
    @Autowired
    public ApLoginCustomUserDetailsService(IApLoginUserProfileRepository userRepository) {
        this.userRepository = userRepository;
    }

    /**
     * Resolves the login source first: names in SUPER_ADMIN_LIST always use the database source,
     * everyone else the configured auth.provider. A successful lookup has a side effect: the
     * last-login time is stamped and flushed before the result is built.
     */
    public UserDetails loadUserByUsername(String username) {
        ApLoginUserProfileEntity userProfile = null;
        // Read from a request attribute set earlier in the request, not from a header;
        // getAttribute gives null when nothing set it.
        String deploymentId = (String) request.getAttribute("deployment-id");
        String loginSource = ApLoginUserConstants.SUPER_ADMIN_LIST.contains(username) ? "db" : env.getProperty("auth.provider");
        
		deploymentId = util.checkAndResetDeploymentIdIfSickadminUser(username, loginSource, deploymentId);
		// OpenID users are matched without the deployment id, so the same OpenID account is found
		// whatever deployment the request names.
		if ("openid".equals(loginSource)) {
			userProfile = userRepository.findByUsernameAndLoginSource(username, loginSource);
		} else {
			userProfile = userRepository.findByUsernameAndDeploymentIdAndLoginSource(username, deploymentId,loginSource);
		}
        
        // An unknown user raises a bad-credentials error. A user with null groups is rejected,
        // while an empty group set still passes and yields just EDIT_PROFILE.
        if (userProfile == null ) {
            throw new ApLoginBadCredentialsException("INVALID_CREDENTIALS");
        }
        else if (userProfile.getGroups() == null) {
            throw new InsufficientAuthenticationException("User not authorized.");
        }
        Collection<? extends GrantedAuthority> grantedAuthorities = this.getAuthorities(userProfile.getGroups());
        userProfile.setLastLoggedInTime(Instant.now());
        userRepository.saveAndFlush(userProfile);
        // The three trailing true flags mark the account as non-expired, credentials non-expired
        // and unlocked regardless of stored state; only the enabled flag comes from the entity,
        // unlike loadUserByLdapUsername.
        return new User(userProfile.getUsername(), userProfile.getPassword(), userProfile.isEnabled(), true, true, true, grantedAuthorities);
    }

    public Collection<? extends GrantedAuthority> getAuthorities(Collection<ApLoginGroupsEntity> groups) {
        return this.getGrantedAuthorities(this.getPrivileges(groups));
    }

    /**
     * Flattens groups to roles to privilege names in iteration order, keeping duplicates: two
     * roles both granting VIEW_USER give VIEW_USER twice. EDIT_PROFILE is appended when absent, so
     * any non-null input yields at least that privilege. Null groups, however, return an empty
     * list without it.
     */
    public List<String> getPrivileges(Collection<ApLoginGroupsEntity> groups) {
        ArrayList<String> privileges = new ArrayList<>();
        if (groups == null) {
            return privileges;
        }
        ArrayList<ApLoginRoleEntity> roleCollection = new ArrayList<>();
        ArrayList<ApLoginPrivilegesEntity> privilegeCollection = new ArrayList<>();
        for (ApLoginGroupsEntity group : groups) {
            roleCollection.addAll(group.getRoles());
        }
        for (ApLoginRoleEntity role : roleCollection) {
            privilegeCollection.addAll(role.getPrivileges());
        }
        for (ApLoginPrivilegesEntity item : privilegeCollection) {
            privileges.add(item.getName());
        }
        if(!privileges.contains("EDIT_PROFILE")) {
        	privileges.add("EDIT_PROFILE");
        }
        return privileges;
    }

    /**
     * Wraps each name one-to-one in a SimpleGrantedAuthority, preserving order and duplicates; the
     * token methods collapse duplicates by adding these into a HashSet.
     */
    public List<GrantedAuthority> getGrantedAuthorities(List<String> privileges) {
        ArrayList<GrantedAuthority> authorities = new ArrayList<>();
        for (String privilege : privileges) {
            authorities.add(new SimpleGrantedAuthority(privilege));
        }
        return authorities;
    }

    @Override
    public boolean userHasAuthority(String authority,String userName) {
        ApLoginUserProfileEntity userProfile = null;
        String deploymentId = util.readExtensionPropertiesFromRequestToken("DEPLOYMENTID", null);
        String loginSource = util.readExtensionPropertiesFromRequestToken("LOGINSOURCE", "db");
        deploymentId = util.checkAndResetDeploymentIdIfSickadminUser(userName, loginSource, deploymentId);
		if ("openid".equals(loginSource)) {
			userProfile = userRepository.findByUsernameAndLoginSource(userName, loginSource);
		} else {
			userProfile = userRepository.findByUsernameAndDeploymentIdAndLoginSource(userName, deploymentId, loginSource);
		}
        if (userProfile == null) {
            return false;
        }
        List<GrantedAuthority> authorities = this.getGrantedAuthorities(this.getPrivileges(userProfile.getGroups()));
        for (GrantedAuthority grantedAuthority : authorities) {
            if (!authority.equals(grantedAuthority.getAuthority())) continue;
            return true;
        }
        return false;
    }

    @Override
    public long getLoggedInUserId() {
        ApLoginUserProfileEntity userProfile = null;
        String deploymentId = util.readExtensionPropertiesFromRequestToken("DEPLOYMENTID", null);
        String loginSource = util.readExtensionPropertiesFromRequestToken("LOGINSOURCE", "db");
        String username = SecurityContextHolder.getContext().getAuthentication().getName();
        deploymentId = util.checkAndResetDeploymentIdIfSickadminUser(username, loginSource, deploymentId);
		if ("openid".equals(loginSource)) {
			userProfile = userRepository.findByUsernameAndLoginSource(username, loginSource);
		} else {
			userProfile = userRepository.findByUsernameAndDeploymentIdAndLoginSource(username, deploymentId,loginSource);
		}

        return userProfile.getId();
    }

    @Override
    public String getLoggedInUserName() {
        return SecurityContextHolder.getContext().getAuthentication().getName();
    }

    @Override
    public Map<String, Map<String, String>> getPrivilegesByCategoryName(List<ApLoginPrivileges> privileges) {
        HashMap<String, Map<String, String>> map = new HashMap<>();
        for (ApLoginPrivileges privilege : privileges) {
            HashMap<String, String> privilegeAct = new HashMap<>();
            String privilegeAction = privilege.getName().split("_")[0];
            String privilegeComponent = privilege.getName().split("_")[1];
            if (!map.containsKey(privilegeComponent)) {
                privilegeAct.put(privilegeAction, privilege.getDisplayName());
                map.put(privilegeComponent, privilegeAct);
                continue;
            }
            Map<String, String> p = map.get(privilegeComponent);
            p.put(privilegeAction, privilege.getDisplayName());
        }
        return map;
    }

    @Override
    public boolean isRoleHasFullAccess(Collection<ApLoginRoleEntity> roles) {
        for (ApLoginRoleEntity role : roles) {
            Collection<ApLoginPrivilegesEntity> privileges = role.getPrivileges();
            for (ApLoginPrivilegesEntity privilege : privileges) {
                if (!privilege.getName().trim().equals("FULL_ACCESS")) continue;
                return true;
            }
        }
        return false;
    }
    
    /**
     * Issues a token for a user after refreshing their groups. Default users keep their stored
     * groups and are forced to the db source. Others are looked up by deployment; if missing, an
     * openid provider retries by username and source alone, otherwise the call fails. Their groups
     * are then replaced, not merged, and saved. The new groups come from the comma-delimited OIDC
     * roles in argList[0] when given, else the single LDAP default group.
     */
    public OAuth2AccessToken generateOAuth2AccessToken(ApLoginOauthClientDetailsEntity clientDetails, String eaUserName, boolean isCreated,
            String deploymentId, String loginSource,String... argList) {
    	Set<ApLoginGroupsEntity> groupsSet = new HashSet<ApLoginGroupsEntity>();
        ApLoginUserProfileEntity user;
        
        if (ApLoginUserConstants.DEFAULT_USER_LIST.contains(eaUserName)) {
            user = userRepository.findDefaultUsersByUsername(eaUserName);
            loginSource = "db";
        } else {
        	
            user = userRepository.findByUsernameAndDeploymentIdAndLoginSource(eaUserName, deploymentId, loginSource);
            if (user == null) {
            	String authProvider = env.getProperty("auth.provider");
            	if("openid".equals(authProvider)) {
            		user = userRepository.findByUsernameAndLoginSource(eaUserName, loginSource);
            	}
            	else
				throw new EntityNotFoundException("USER_NOT_EXIST");
			}
            // Null here means the openid retry by username and source also found nothing.
            if (user == null) {
                throw new UsernameNotFoundException("User not found");
            }
            /*
             * If OpenID roles are given, the groups are assigned based on them,
             * else the default group is mapped.
             */
            if(ObjectUtils.isNotEmpty(argList) && argList[0] != null) {
            	String oidcRolesCommaDelimited = argList[0];
            	groupsSet = apLoginUtility.getGroupsForOidcRoles(oidcRolesCommaDelimited);
            }
			else {
				ApLoginGroupsEntity defaultGroup = apLoginGroupService.getLDAPDefaultGroup();
				groupsSet.add(defaultGroup);
			}
            // Replaces the stored groups outright, so a group absent from the newly computed set
            // is gone after this save.
            user.setGroups(groupsSet);
            userRepository.saveAndFlush(user);
        }
        

        // Only the default-user branch can still hold null here, when findDefaultUsersByUsername
        // finds nothing.
        if (user == null) {
            throw new UsernameNotFoundException("User not found");
        }
        Set<GrantedAuthority> authorities = new HashSet<>();

        // A just-created profile gets only EDIT_PROFILE; otherwise authorities come from the saved
        // groups, and the HashSet drops duplicate privilege names.
        if (!isCreated) {
            authorities.addAll(this.getAuthorities(user.getGroups()));
        } else {
            authorities.add(new SimpleGrantedAuthority("EDIT_PROFILE"));
        }

        // Request parameters and scopes for the token request
        Map<String, String> requestParameters = new HashMap<String, String>();
        // These parameters describe the token request to the token services; the client's
        // configured grant types and authorities are copied in as plain strings.
        requestParameters.put("grant_type", "password");
        requestParameters.put("authorized_grant_types", clientDetails.getAuthorizedGrantTypes());
        requestParameters.put("authorities", clientDetails.getAuthorities());
        Map<String, Serializable> extensionProperties = new HashMap<String, Serializable>();
        List<String> scopes = new ArrayList<String>();
        scopes.add("read");
        scopes.add("write");

        Set<String> responseTypes = new HashSet<String>();
        responseTypes.add("access_token");
        
        // deployment_id is stored even when null, and for default users the recorded login source
        // is db because of the reassignment above.
        extensionProperties.put("deployment_id", deploymentId);
        if(null!=context.getAccessToken())
        extensionProperties.put("openidIDToken",context.getAccessToken().getAdditionalInformation().get("id_token").toString());
		
        // A null or empty login source is recorded as EA.
        if(loginSource != null && !loginSource.isEmpty())
        	extensionProperties.put("login_source", loginSource);
        else extensionProperties.put("login_source", "EA");
        
        // Create a authorization request
        OAuth2Request oauth2Request = new OAuth2Request(requestParameters, clientDetails.getClientId(), authorities, true,
                new HashSet<String>(scopes), new HashSet<String>(Arrays.asList(clientDetails.getResourceIds())), null, responseTypes,
                extensionProperties);
        // Create a authentication request.
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(user.getUsername(), "N/A",
                authorities);

        OAuth2Authentication auth = new OAuth2Authentication(oauth2Request, authenticationToken);
        // Marked authenticated directly because the user was already resolved above; the N/A
        // credential is never checked.
        auth.setAuthenticated(true);

        // A new DefaultTokenServices is configured on each call, using the shared token store and
        // the JWT converter as token enhancer. Refresh tokens are supported but not reused, so
        // each refresh issues a new one. Both validity periods come from the client's record.
        DefaultTokenServices defaultTokenService = new DefaultTokenServices();
        defaultTokenService.setTokenStore(tokenStore);
        defaultTokenService.setReuseRefreshToken(false);
        defaultTokenService.setSupportRefreshToken(true);
        defaultTokenService.setTokenEnhancer(jwtAccessTokenConverter);
        defaultTokenService.setAccessTokenValiditySeconds(clientDetails.getAccessTokenValidity());
        defaultTokenService.setRefreshTokenValiditySeconds(clientDetails.getRefreshTokenValidity());

        // createAccessToken returns the stored token for this authentication if it has not
        // expired, otherwise it issues and stores a new one.
        OAuth2AccessToken oauthToken = defaultTokenService.createAccessToken(auth);
        // With openid as the provider, this authentication also becomes the current thread's
        // SecurityContext authentication, so later code in the same request sees this user.
        if(apLoginSettingService.getAuthProvider().toString().equals("openid")) {
        	 SecurityContextHolder.getContext().setAuthentication(auth);
        }
       
        return oauthToken;
    }

    @Override
    public OAuth2AccessToken getOAuth2AccessToken(ApLoginOauthClientDetailsEntity clientDetails, String eaUserName, boolean isCreated,
            String deploymentId, String loginSource) {
        ApLoginUserProfileEntity user;
        if (ApLoginUserConstants.DEFAULT_USER_LIST.contains(eaUserName)) {
            user = userRepository.findDefaultUsersByUsername(eaUserName);
            loginSource = "db";
        } else {
        	user = userRepository.findByUsernameAndDeploymentIdAndLoginSource(eaUserName, deploymentId, loginSource);
        	if (user == null) {
        		throw new UsernameNotFoundException("User not found");
        	}
        	
        	ApLoginGroupsEntity defaultGroup = apLoginGroupService.getLDAPDefaultGroup();
        	Set<ApLoginGroupsEntity> groupsSet = new HashSet<ApLoginGroupsEntity>();
        	groupsSet.add(defaultGroup);
        	user.setGroups(groupsSet);
        	userRepository.saveAndFlush(user);
        }
        if (user == null) {
            throw new UsernameNotFoundException("User not found");
        }
        Set<GrantedAuthority> authorities = new HashSet<>();

        if (!isCreated) {
            authorities.addAll(this.getAuthorities(user.getGroups()));
        } else {
            authorities.add(new SimpleGrantedAuthority("EDIT_PROFILE"));
        }

        // Request parameters and scopes for the token request
        Map<String, String> requestParameters = new HashMap<String, String>();
        requestParameters.put("grant_type", "password");
        requestParameters.put("authorized_grant_types", clientDetails.getAuthorizedGrantTypes());
        requestParameters.put("authorities", clientDetails.getAuthorities());
        Map<String, Serializable> extensionProperties = new HashMap<String, Serializable>();
        List<String> scopes = new ArrayList<String>();
        scopes.add("read");
        scopes.add("write");

        Set<String> responseTypes = new HashSet<String>();
        responseTypes.add("access_token");
        
        extensionProperties.put("deployment_id", deploymentId);
        if(null!=context.getAccessToken())
        extensionProperties.put("openidIDToken",context.getAccessToken().getAdditionalInformation().get("id_token").toString());
		
        if(loginSource != null && !loginSource.isEmpty())
        	extensionProperties.put("login_source", loginSource);
        else extensionProperties.put("login_source", "EA");
        
        // Create a authorization request
        OAuth2Request oauth2Request = new OAuth2Request(requestParameters, clientDetails.getClientId(), authorities, true,
                new HashSet<String>(scopes), new HashSet<String>(Arrays.asList(clientDetails.getResourceIds())), null, responseTypes,
                extensionProperties);
        // Create a authentication request.
        UsernamePasswordAuthenticationToken authenticationToken = new UsernamePasswordAuthenticationToken(user.getUsername(), "N/A",
                authorities);

        OAuth2Authentication auth = new OAuth2Authentication(oauth2Request, authenticationToken);
        auth.setAuthenticated(true);

        DefaultTokenServices defaultTokenService = new DefaultTokenServices();
        defaultTokenService.setTokenStore(tokenStore);
        defaultTokenService.setReuseRefreshToken(false);
        defaultTokenService.setSupportRefreshToken(true);
        defaultTokenService.setTokenEnhancer(jwtAccessTokenConverter);
        defaultTokenService.setAccessTokenValiditySeconds(clientDetails.getAccessTokenValidity());
        defaultTokenService.setRefreshTokenValiditySeconds(clientDetails.getRefreshTokenValidity());

        OAuth2AccessToken oauthToken = defaultTokenService.getAccessToken(auth);
        if(apLoginSettingService.getAuthProvider().toString().equals("openid")) {
       	 SecurityContextHolder.getContext().setAuthentication(auth);
       }
        return oauthToken;
    }

    @Override
    public UserDetails loadUserByLdapUsername(ApLoginUserProfileEntity userProfile) {
        Collection<? extends GrantedAuthority> grantedAuthorities = this.getAuthorities(userProfile.getGroups());
        return new User(userProfile.getUsername(), userProfile.getPassword(), userProfile.isEnabled(), !userProfile.isAccountExpired(), !userProfile.isCredentialExpired(), !userProfile.isAccountLocked(), grantedAuthorities);
    }
}
