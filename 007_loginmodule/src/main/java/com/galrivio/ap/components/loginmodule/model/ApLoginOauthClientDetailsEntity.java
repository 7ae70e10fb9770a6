/*
 * Read-only JPA mapping of selected columns of oauth_client_details, keyed by client_id. It has
 * getters but no setters, so values come only from the database, and columns not mapped here are
 * neither read nor written through it.
 */
package com.galrivio.ap.components.loginmodule.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Read view of an OAuth client row of the standard oauth_client_details table.
 */
@Entity
@Table(name = "oauth_client_details")
public class ApLoginOauthClientDetailsEntity {

	@Id
	@Column(name = "client_id")
	private String clientId;

	@Column(name = "resource_ids")
	private String resourceIds;

	/**
	 * Grant types and authorities are kept as the raw column text, without splitting.
	 */
	@Column(name = "authorized_grant_types")
	private String authorizedGrantTypes;

	@Column(name = "authorities")
	private String authorities;

	/**
	 * The validity columns map to Integer, so a NULL column reads as null rather than 0.
	 */
	@Column(name = "access_token_validity")
	private Integer accessTokenValidity;

	@Column(name = "refresh_token_validity")
	private Integer refreshTokenValidity;

	public String getClientId() {
		return clientId;
	}

	public String getResourceIds() {
		return resourceIds;
	}

	public String getAuthorizedGrantTypes() {
		return authorizedGrantTypes;
	}

	public String getAuthorities() {
		return authorities;
	}

	public Integer getAccessTokenValidity() {
		return accessTokenValidity;
	}

	public Integer getRefreshTokenValidity() {
		return refreshTokenValidity;
	}
}
