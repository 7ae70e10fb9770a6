/*
 * Spring Data repository for OAuth client rows, keyed by String. The derived findByClientId
 * returns null when no row matches and throws when several do.
 */
package com.galrivio.ap.components.loginmodule.repository;

import com.galrivio.ap.components.loginmodule.model.ApLoginOauthClientDetailsEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IApLoginOauthClientDetailsRepository extends JpaRepository<ApLoginOauthClientDetailsEntity, String> {

  public ApLoginOauthClientDetailsEntity findByClientId(String clientId);
}
