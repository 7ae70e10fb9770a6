package com.galrivio.ap.components.loginmodule.service;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginGroupsRepository;
import com.galrivio.ap.components.loginmodule.util.ApLoginUtility;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Group look-ups of the login module.
 */
@Service
public class ApLoginGroupService {

  @Autowired
  private IApLoginGroupsRepository groupsRepository;

  @Autowired
  private IApLoginSettingsService settingsService;

  /**
   * The group that users coming from an outside provider get by default: the one whose id is the
   * setting ldap.user.default.group.id. Null when the setting or the group is missing.
   */
  public ApLoginGroupsEntity getLDAPDefaultGroup() {
    String groupId = settingsService.getSettingsByKey("ldap.user.default.group.id");
    if (groupId == null || !ApLoginUtility.isValid(groupId, "^-?\\d+$")) {
      return null;
    }
    return groupsRepository.findById(Long.valueOf(groupId)).orElse(null);
  }
}
