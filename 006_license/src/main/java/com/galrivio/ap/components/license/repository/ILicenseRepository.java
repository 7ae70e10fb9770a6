package com.galrivio.ap.components.license.repository;

import com.galrivio.ap.components.license.entity.LicenseStatusEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

/**
 * ILicenseRepository is the JpaRepository interface for CRUD operations on the LicenseStatus.
 */
@Repository
public interface ILicenseRepository extends JpaRepository<LicenseStatusEntity, Integer> {

  /**
   * As a Spring Data derived query with a single-entity result, this returns null when no row has
   * the key.
   */
  LicenseStatusEntity findByLicenseKey(String licensekey);

}
