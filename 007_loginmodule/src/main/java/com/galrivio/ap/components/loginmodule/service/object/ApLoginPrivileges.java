package com.galrivio.ap.components.loginmodule.service.object;

/**
 * A privilege as shown to clients: its ACTION_COMPONENT name and display name.
 */
public class ApLoginPrivileges {

  private String name;
  private String displayName;

  public String getName() {
    return name;
  }

  public String getDisplayName() {
    return displayName;
  }
}
