package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.dto.LicenseDTO;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service class contains all the business logic around accessing License Data. 
 * Implements interface {@link ILicenseInfoService}
 */
@Service
public class LicenseInfoService implements ILicenseInfoService {

  @Autowired
  private ILicenseService licenseService;

  @Override
  public LicenseDTO getLicenseInfo() {
    LicenseDTO licenseDTO = null;
    // Returns null when the service is absent or has no license. getLicenseInstance is called a
    // second time to get the returned value.
    if(licenseService != null && licenseService.getLicenseInstance()!=null) {
      licenseDTO = licenseService.getLicenseInstance();
    }
    return licenseDTO;
  }

}
