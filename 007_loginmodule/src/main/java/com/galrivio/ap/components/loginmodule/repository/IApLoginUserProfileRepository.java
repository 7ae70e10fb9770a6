/*
 * Spring Data JPA repository for login user profiles, declared by query annotations on an
 * interface and keyed by a Long id. Most lookups match the username or email case-insensitively,
 * and many of them skip the rows with ids -1 and -99. Single-row methods return null when nothing
 * matches and fail when more than one row does. Three native SQL queries join the profile table to
 * the group-membership table and return bare ids. One bulk update disables users by last login
 * time.
 */
package com.galrivio.ap.components.loginmodule.repository;

import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;

import java.math.BigInteger;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface IApLoginUserProfileRepository extends JpaRepository<ApLoginUserProfileEntity, Long> {

  /**
   * Both sides are lowercased, so "Admin" and "admin" match the same row. Ids -1 and -99 are never
   * returned, but id -2 can be.
   */
  @Query("SELECT a FROM user_profile a WHERE LOWER(a.username) = LOWER(:username) and id != -1 and id != -99")
  public ApLoginUserProfileEntity getUserByUsername(@Param("username") String userName);

  /**
   * Only rows with a negative id can match, so an ordinary user with the same name yields null.
   */
  @Query("SELECT a FROM user_profile a WHERE LOWER(a.username) = LOWER(:username) and id < 0 ")
  public ApLoginUserProfileEntity getReservedUser(@Param("username") String userName);

  /**
   * This is the same case-insensitive match as getUserByUsername, but with no id filter, so the
   * rows with ids -1 and -99 are also found.
   */
  @Query("SELECT a FROM user_profile a WHERE LOWER(a.username) = LOWER(:username)")
  public ApLoginUserProfileEntity findByUsername(@Param("username") String userName);

  @Query("SELECT a FROM user_profile a WHERE a.id = :id")
  public ApLoginUserProfileEntity findByUserId(@Param("id") long userId);

  /**
   * This returns null for ids -1 and -99 even when those rows exist.
   */
  @Query("SELECT a FROM user_profile a WHERE a.id = :id and a.id != -1 and a.id != -99")
  public ApLoginUserProfileEntity getUserByUserId(@Param("id") long userId);

  /**
   * A row comes back only if the username matches and its createdBy equals the given user id;
   * otherwise the result is null.
   */
  @Query("SELECT a FROM user_profile a WHERE LOWER(a.username) = LOWER(:username) AND a.createdBy = :loggedInUserId")
  public ApLoginUserProfileEntity isValidUserForAdmin(@Param("username") String userName, @Param("loggedInUserId") long userId);

  /**
   * loginSource is matched as a substring, so "db" also matches any value that contains "db"
   * elsewhere.
   */
  @Query("SELECT a FROM user_profile a WHERE a.id != -1 and a.id != -99 and loginSource LIKE CONCAT('%',:loginSource,'%')")
  public List<ApLoginUserProfileEntity> getAllUserProfile(@Param("loginSource") String loginSource);

  /**
   * This also leaves out the calling user's own row. Sorting and page size come from the Pageable.
   */
  @Query("SELECT a FROM user_profile a WHERE a.id != -1 and a.id != -99 and a.id != :loggedInUserId and loginSource LIKE CONCAT('%',:loginSource,'%')")
  public Page<ApLoginUserProfileEntity> getAllUserProfileByPage(@Param("loggedInUserId") long loggedInUserId, Pageable pageable,
                                                                @Param("loginSource") String loginSource);

  @Query("SELECT a FROM user_profile a WHERE LOWER(a.email) = LOWER(:email)")
  public ApLoginUserProfileEntity getUserByEmail(@Param("email") String email);

  @Query("SELECT a FROM user_profile a WHERE LOWER(a.email) = LOWER(:email) AND a.deploymentId = :deploymentId AND a"
      + ".loginSource = :loginSource")
  public ApLoginUserProfileEntity getUserByEmailDeploymentIdAndLoginSource(@Param("email") String email, @Param(
      "deploymentId") String deploymentId, @Param("loginSource") String loginSource);

  /**
   * Only the parameter is lowercased, so a stored username with capitals never matches.
   */
  @Query("SELECT a FROM user_profile a WHERE a.username = LOWER(:username) AND a.deploymentId = :deploymentId")
  public ApLoginUserProfileEntity findUserByDeploymentIdAndUserName(@Param("username") String userName, @Param(
      "deploymentId") String deploymentId);

  /**
   * Spring Data builds this query from the method name, with exact equality on all three fields
   * and no lowercasing.
   */
  public ApLoginUserProfileEntity findByUsernameAndDeploymentIdAndLoginSource(@Param("username") String userName, @Param(
      "deploymentId") String deploymentId, @Param("loginSource") String loginSource);

  /**
   * As with findUserByDeploymentIdAndUserName, only the argument is lowercased before comparison.
   */
  @Query("SELECT a FROM user_profile a WHERE a.username = LOWER(:username)")
  public ApLoginUserProfileEntity findDeploymentIdByUsername(@Param("username") String username);

  /**
   * Native SQL against the physical tables, limited to enabled users (enabled = 1). Ids come back
   * as BigInteger and callers must convert them.
   */
  @Query(value = "SELECT users.id FROM ap_login_user_profile users INNER JOIN ap_login_groups_users ug ON users.id = "
      + "ug.user_id WHERE users.enabled = 1 AND ug.group_id = (:groupId)", nativeQuery = true)
  public List<BigInteger> getActiveUserIdsByGroupId(@Param("groupId") long groupId);

  /**
   * This mirrors getActiveUserIdsByGroupId but selects disabled users (enabled = 0).
   */
  @Query(value = "SELECT users.id FROM ap_login_user_profile users INNER JOIN ap_login_groups_users ug ON users.id = "
      + "ug.user_id WHERE users.enabled = 0 AND ug.group_id = (:groupId)", nativeQuery = true)
  public List<BigInteger> getDisabledUserIdsByGroupId(@Param("groupId") long groupId);

  @Query("SELECT u FROM user_profile u where u.id IN (:userIds)")
  public List<ApLoginUserProfileEntity> findUsersInIds(@Param("userIds") List<Long> userIds);

  /**
   * There is no enabled filter, and a user in several of the given groups appears once per
   * membership row.
   */
  @Query(value = "SELECT users.id FROM ap_login_user_profile users INNER JOIN ap_login_groups_users ug ON users.id = "
      + "ug.user_id WHERE ug.group_id in (:groupId)", nativeQuery = true)
  public List<BigInteger> getUserIdsByGroupIds(@Param("groupId") List<Long> groupIds);

  /**
   * Only the three fixed negative-id rows can match, and the stored username must already be
   * lowercase.
   */
  @Query("SELECT a FROM user_profile a WHERE a.username = LOWER(:username) and a.id in ('-1','-2','-99')")
  public ApLoginUserProfileEntity findDefaultUsersByUsername(@Param("username") String userName);

  @Transactional
  @Modifying
  @Query("UPDATE user_profile a SET a.enabled = '0' WHERE a.username NOT IN (:userNamesExempt) AND a"
      + ".lastLoggedInTime < (current_date - :maxInactiveDays)")
  public void disableInactiveUsers(@Param("userNamesExempt") List<String> userNamesExempt, @Param("maxInactiveDays") int inactiveUsersMaxDays);

  @Query("SELECT a FROM user_profile a WHERE loginSource LIKE CONCAT('%',:loginSource,'%')")
  public List<ApLoginUserProfileEntity> getAllProfiles(@Param("loginSource") String loginSource);


  /**
   * This also drops rows whose created_by is 'script', on top of the id and loginSource filters
   * used by getAllUserProfile.
   */
  @Query("SELECT a FROM user_profile a WHERE a.id != -1 and a.id != -99 and loginSource LIKE CONCAT('%',:loginSource,'%')"
      + " and created_by!='script'")

  List<ApLoginUserProfileEntity>  getAllUserProfileWithoutReservedUsers(@Param("loginSource") String loginSource);

  /**
   * This is derived from the method name, with exact, case-sensitive equality on username and
   * loginSource.
   */
  public ApLoginUserProfileEntity findByUsernameAndLoginSource(@Param("username") String username, @Param("loginSource") String loginSource);
}
