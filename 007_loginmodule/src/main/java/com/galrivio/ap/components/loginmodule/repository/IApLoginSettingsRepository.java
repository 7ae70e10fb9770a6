/*
 * Spring Data repository for login settings, keyed by Long id.
 */
package com.galrivio.ap.components.loginmodule.repository;

import com.galrivio.ap.components.loginmodule.model.ApLoginSettings;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IApLoginSettingsRepository extends JpaRepository<ApLoginSettings, Long> {

  /**
   * JPQL on the entity field settingKey. It returns null when no row has the key and throws when
   * more than one does.
   */
  @Query("SELECT s FROM ApLoginSettings s WHERE s.settingKey = :key")
  public ApLoginSettings getSettingByKey(@Param("key") String key);
}
