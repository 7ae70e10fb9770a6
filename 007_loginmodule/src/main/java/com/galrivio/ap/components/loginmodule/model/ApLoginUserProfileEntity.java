/*
 * JPA mapping of a user row of ap_login_user_profile, with the user's group memberships joined
 * through ap_login_groups_users. The database's identity column assigns ids on insert, so getId
 * stays null until the entity has been saved. Only reads are offered for the account-state flags:
 * a new instance starts enabled, not expired and not locked, and these values change only through
 * the stored row.
 */
package com.galrivio.ap.components.loginmodule.model;

import java.time.Instant;
import java.util.HashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.Table;

/**
 * A user of the login module. Reserved users have negative ids; the others are numbered by the
 * database. Users of one deployment and login source (db, ldap, openid, ea) are told apart by
 * deploymentId and loginSource.
 */
@Entity(name = "user_profile")
@Table(name = "ap_login_user_profile")
public class ApLoginUserProfileEntity {

	/**
	 * With IDENTITY the insert itself produces the id, so Hibernate writes the row as soon as it
	 * is persisted to learn it.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Column(name = "id")
	private Long id;

	@Column(name = "username")
	private String username;

	/**
	 * No encoding happens here; setPassword stores the string exactly as given.
	 */
	@Column(name = "password")
	private String password;

	@Column(name = "first_name")
	private String firstName;

	@Column(name = "last_name")
	private String lastName;

	@Column(name = "email")
	private String email;

	@Column(name = "phone")
	private String phone;

	/**
	 * Defaults to true, so a newly built user is active unless a loaded row says otherwise.
	 */
	@Column(name = "enabled")
	private boolean enabled = true;

	/**
	 * This flag, credentialExpired and accountLocked default to false and have no setters, so they
	 * only come from the stored row.
	 */
	@Column(name = "account_expired")
	private boolean accountExpired;

	@Column(name = "credential_expired")
	private boolean credentialExpired;

	@Column(name = "account_locked")
	private boolean accountLocked;

	/**
	 * A Boolean rather than a boolean like the flags above, so a row may hold null. It has a
	 * setter but no getter here.
	 */
	@Column(name = "password_reset_required")
	private Boolean passwordResetRequired;

	@Column(name = "deployment_id")
	private String deploymentId;

	@Column(name = "login_source")
	private String loginSource;

	@Column(name = "created_by")
	private Long createdBy;

	@Column(name = "last_logged_in_time")
	private Instant lastLoggedInTime;

	/**
	 * Eager like the role privileges, so the groups are already loaded when the user is.
	 */
	@ManyToMany(fetch = FetchType.EAGER)
	@JoinTable(name = "ap_login_groups_users", joinColumns = @JoinColumn(name = "user_id"),
			inverseJoinColumns = @JoinColumn(name = "group_id"))
	private Set<ApLoginGroupsEntity> groups = new HashSet<>();

	public Long getId() {
		return id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPhone() {
		return phone;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAccountExpired() {
		return accountExpired;
	}

	public boolean isCredentialExpired() {
		return credentialExpired;
	}

	public boolean isAccountLocked() {
		return accountLocked;
	}

	public void setPasswordResetRequired(Boolean passwordResetRequired) {
		this.passwordResetRequired = passwordResetRequired;
	}

	public String getDeploymentId() {
		return deploymentId;
	}

	public void setDeploymentId(String deploymentId) {
		this.deploymentId = deploymentId;
	}

	public String getLoginSource() {
		return loginSource;
	}

	public void setLoginSource(String loginSource) {
		this.loginSource = loginSource;
	}

	public Instant getLastLoggedInTime() {
		return lastLoggedInTime;
	}

	public void setLastLoggedInTime(Instant lastLoggedInTime) {
		this.lastLoggedInTime = lastLoggedInTime;
	}

	/**
	 * Returns the live set, so adding to it changes the managed entity's memberships.
	 */
	public Set<ApLoginGroupsEntity> getGroups() {
		return groups;
	}

	/**
	 * Replaces the whole set object rather than merging into the current one.
	 */
	public void setGroups(Set<ApLoginGroupsEntity> groups) {
		this.groups = groups;
	}
}
