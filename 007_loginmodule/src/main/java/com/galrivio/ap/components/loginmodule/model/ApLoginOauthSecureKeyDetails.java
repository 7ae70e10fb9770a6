package com.galrivio.ap.components.loginmodule.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * The secure key a trusted application presents together with its OAuth client id.
 */
@Entity
@Table(name = "ap_login_oauth_secure_key_details")
public class ApLoginOauthSecureKeyDetails {

	@Id
	@Column(name = "client_id")
	private String clientId;

	@Column(name = "client_secure_key")
	private String clientSecureKey;

	public String getClientId() {
		return clientId;
	}

	public String getClientSecureKey() {
		return clientSecureKey;
	}
}
