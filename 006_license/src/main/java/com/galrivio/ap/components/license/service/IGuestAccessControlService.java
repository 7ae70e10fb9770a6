package com.galrivio.ap.components.license.service;

/**
 * IGuestAccessControlService is interface for checking guest access to features.
 */
public interface IGuestAccessControlService {
  
  /**
   * this method used for checking guest has any feature access.
   */
  boolean guestHasAnyAccess(String... key);
}
