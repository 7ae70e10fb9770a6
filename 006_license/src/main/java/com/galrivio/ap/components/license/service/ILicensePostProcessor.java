/*
 * A one-method callback handed to ILicenseService.setPostProcessor; it publishes license data and
 * may throw LicenseValidationException.
 */
package com.galrivio.ap.components.license.service;

import com.galrivio.ap.components.license.exception.LicenseValidationException;

import org.springframework.stereotype.Component;

@FunctionalInterface
@Component
public interface ILicensePostProcessor {
  void publishLicense() throws LicenseValidationException;
}
