/*
 * Looks up RuleEntity definitions with JPQL by rule type, checksum, group or system. The groups
 * and systemIds fields hold comma-separated id lists, and the group and system queries strip
 * spaces and wrap each list in commas so that only whole ids match.
 */
package com.galrivio.ap.components.ruleEngine.repository;

import com.galrivio.ap.components.ruleEngine.entity.hibernate.RuleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IRuleRepository extends JpaRepository<RuleEntity, Integer> {
	/**
	 * JPQL over the ruleTypeId entity property rather than a column name, returning every rule of
	 * that type.
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE ruleEntity.ruleTypeId = :ruleTypeId")
	List<RuleEntity> getAllRulesByEvent(@Param("ruleTypeId") Integer ruleTypeId);
	
	/**
	 * Derived query on the checkSum property; it returns null when nothing matches.
	 */
	RuleEntity findByCheckSum(String checkSum);

	/**
	 * Whole-id match in the comma-separated list: groupId "1" does not match a list holding only "12".
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE concat(',', replace(ruleEntity.groups, ' ', ''), ',') like concat('%,', :groupId, ',%')")
	List<RuleEntity> getAllRulesByGroupID(@Param("groupId") String groupId);
	
	/**
	 * Whole-id match returning a single rule; more than one hit throws.
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE concat(',', replace(ruleEntity.systemIds, ' ', ''), ',') like concat('%,', :systemId, ',%')")
	RuleEntity findBySystemId(@Param("systemId")Integer systemId);
	
	/**
	 * The rule type is fixed at 4 and takes no parameter; grouping by dynamicFrequency returns
	 * each distinct value once.
	 */
	@Query("SELECT dynamicFrequency FROM RuleEntity WHERE ruleTypeId = 4 GROUP BY dynamicFrequency")
	List<Integer> findDynamicFrequencyValuesByEventType();

	/**
	 * For example, systemIds "3, 7" becomes ",3,7," and systemId "7" builds the pattern "%,7,%",
	 * which matches, while "77" would not.
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE concat(',', replace(ruleEntity.systemIds, ' ', ''), ',') like concat('%,', :systemId, ',%')")
	List<RuleEntity> findAllBySystemId(@Param("systemId") String systemId);

}
