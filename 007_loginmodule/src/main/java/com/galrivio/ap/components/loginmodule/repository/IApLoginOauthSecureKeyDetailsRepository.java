/*
 * Spring Data repository for the secure key rows of OAuth clients, keyed by String. findByClientId
 * returns the single match or null, and throws when several rows share the client id.
 */
package com.galrivio.ap.components.loginmodule.repository;

import com.galrivio.ap.components.loginmodule.model.ApLoginOauthSecureKeyDetails;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IApLoginOauthSecureKeyDetailsRepository extends JpaRepository<ApLoginOauthSecureKeyDetails, String> {

  public ApLoginOauthSecureKeyDetails findByClientId(String clientId);
}
