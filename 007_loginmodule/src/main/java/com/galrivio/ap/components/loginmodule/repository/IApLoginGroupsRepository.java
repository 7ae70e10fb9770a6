/*
 * Spring Data repository for groups, keyed by Long id. findByNameIn is derived from its name as a
 * name IN (...) query, and a name with no group is simply absent from the result.
 */
package com.galrivio.ap.components.loginmodule.repository;

import com.galrivio.ap.components.loginmodule.model.ApLoginGroupsEntity;

import java.util.Collection;
import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface IApLoginGroupsRepository extends JpaRepository<ApLoginGroupsEntity, Long> {

  /**
   * Exact, case-sensitive match on the group name.
   */
  public Set<ApLoginGroupsEntity> findByNameIn(Collection<String> names);
}
