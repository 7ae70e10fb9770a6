package com.galrivio.ap.components.ruleEngine.repository;

import com.galrivio.ap.components.ruleEngine.entity.hibernate.RuleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IRuleRepository extends JpaRepository<RuleEntity, Integer> {
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE ruleEntity.ruleTypeId = :ruleTypeId")
	List<RuleEntity> getAllRulesByEvent(@Param("ruleTypeId") Integer ruleTypeId);
	
	/**
	 * Derived query: null when no rule has this checksum, an exception when several do.
	 */
	RuleEntity findByCheckSum(String checkSum);

	/**
	 * Substring match: groupId "1" also matches groups containing "12".
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE ruleEntity.groups like %:groupId%")
	List<RuleEntity> getAllRulesByGroupID(@Param("groupId") String groupId);
	
	/**
	 * Substring match returning a single rule; more than one hit throws.
	 */
	@Query("select ruleEntity from RuleEntity ruleEntity WHERE ruleEntity.systemIds like %:systemId%")
	RuleEntity findBySystemId(@Param("systemId")Integer systemId);
	
	/**
	 * ruleTypeId 4 is fixed in the query; grouping yields each distinct dynamicFrequency once.
	 */
	@Query("SELECT dynamicFrequency FROM RuleEntity WHERE ruleTypeId = 4 GROUP BY dynamicFrequency")
	List<Integer> findDynamicFrequencyValuesByEventType();

	@Query("select ruleEntity from RuleEntity ruleEntity WHERE ruleEntity.systemIds like %:systemId%")
	List<RuleEntity> findAllBySystemId(@Param("systemId") String systemId);

}
