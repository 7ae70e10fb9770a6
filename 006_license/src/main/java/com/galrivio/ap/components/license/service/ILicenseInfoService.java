package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.dto.LicenseDTO;

/**
 * Service interface for accessing License Data.
 */
public interface ILicenseInfoService {

  /**
   * Returns the AP License Information with all required details
   * @return {@link LicenseDTO} A POJO containing the license Details.
   */
  LicenseDTO getLicenseInfo();
  
}
