/*
 * Spring Data JPA repository over the action_event table, where each method runs native SQL and
 * returns either whole ActionEvent rows or a COUNT of rows. Every query filters on action_status,
 * and most also limit the scan to the partition_key values passed as a list bound into an IN
 * clause. The count methods match events on growing sets of equality filters (event type, rule,
 * system, frequency, severity, level, type, device group), so callers choose a method by how
 * finely they want to match. The methods share no state of their own beyond the JPA persistence
 * context.
 */
package com.galrivio.ap.components.ruleEngine.repository;

import com.galrivio.ap.components.ruleEngine.entity.hibernate.ActionEvent;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.BaseActionEvent;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IActionEventRepository extends JpaRepository<ActionEvent, Integer> {

	@Query(nativeQuery = true, value = "SELECT * FROM action_event actionEvent "
			+ "WHERE actionEvent.rule_id=:ruleId AND actionEvent.action_status =:actionStatus "
			+ "AND actionEvent.partition_key IN (:partitionKey) ")
	List<ActionEvent> findByRuleIdAndActionStatusOrderByIdDesc(@Param("ruleId") Integer ruleId, @Param("actionStatus") String actionStatus,
			@Param("partitionKey") List<Integer> partitionKey);

	/**
	 * Same rule and status filter as the partitioned lookup, but with no partition_key clause, so
	 * it reads matching rows from every partition of the table.
	 */
	@Query(nativeQuery = true, value = "SELECT * FROM action_event actionEvent "
			+ "WHERE actionEvent.rule_id=:ruleId AND actionEvent.action_status =:actionStatus ")
	List<ActionEvent> findByRuleIdAndActionStatusWithoutPartitionKey(@Param("ruleId") Integer ruleId, @Param("actionStatus") String actionStatus);

	/**
	 * COUNT without GROUP BY always yields exactly one row, so a lack of matches comes back as 0
	 * rather than null.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(actionEvent.id) FROM action_event actionEvent "
			+ "WHERE actionEvent.event_type_id=:eventTypeId AND actionEvent.system_id =:systemId "
			+ "AND actionEvent.frequency_id=:frequencyId AND actionEvent.action_status =:actionStatus "
			+ "AND actionEvent.partition_key IN (:partitionKey)")
	Integer getCountHealthActionEventsBySystemIdAndFrequency(@Param("eventTypeId") Integer eventTypeId, @Param("systemId") Integer systemId,
			@Param("frequencyId") Integer frequencyId, @Param("actionStatus") String actionStatus, @Param("partitionKey") List<Integer> partitionKey);

	/**
	 * Adds the rule id and actual_severity_type_key to the health count filters; the severity key
	 * is compared as an exact string.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(actionEvent.id) FROM action_event actionEvent "
			+ "WHERE actionEvent.event_type_id=:eventTypeId AND actionEvent.rule_id =:ruleId "
			+ "AND actionEvent.system_id =:systemId AND actionEvent.frequency_id=:frequencyId "
			+ "AND actionEvent.actual_severity_type_key=:actualSeverityTypeKey AND actionEvent.action_status =:actionStatus "
			+ "AND actionEvent.partition_key IN (:partitionKey)")
	Integer getCountHealthActionEventsByRuleIdSystemIdFrequencyAndActualSeverityKey(@Param("eventTypeId") Integer eventTypeId,
			@Param("ruleId") Integer ruleId, @Param("systemId") Integer systemId, @Param("frequencyId") Integer frequencyId,
			@Param("actualSeverityTypeKey") String actualSeverityTypeKey, @Param("actionStatus") String actionStatus,
			@Param("partitionKey") List<Integer> partitionKey);

	/**
	 * All seven equality filters must hold together; since SQL "= NULL" is never true, passing
	 * null for any of these arguments makes the count 0.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(actionEvent.id) FROM action_event actionEvent "
			+ "WHERE actionEvent.event_type_id=:eventTypeId AND actionEvent.rule_id =:ruleId "
			+ "AND actionEvent.system_id =:systemId AND actionEvent.frequency_id=:frequencyId "
			+ "AND actionEvent.level_type_id=:levelTypeId AND actionEvent.type_id=:typeId "
			+ "AND actionEvent.system_device_device_group_id=:systemDeviceDeviceGroupId AND actionEvent.action_status =:actionStatus "
			+ "AND actionEvent.partition_key IN (:partitionKey)")
	Integer getCountPerformanceActionEventsByRuleIdSystemIdFrequencyAndType(@Param("eventTypeId") Integer eventTypeId, @Param("ruleId") Integer ruleId,
			@Param("systemId") Integer systemId, @Param("frequencyId") Integer frequencyId, @Param("levelTypeId") Integer levelTypeId,
			@Param("typeId") Integer typeId, @Param("systemDeviceDeviceGroupId") Integer systemDeviceDeviceGroupId,
			@Param("actionStatus") String actionStatus, @Param("partitionKey") List<Integer> partitionKey);

	/**
	 * Despite its name, this query filters on timing_type_id rather than frequency_id and returns
	 * full rows instead of a count.
	 */
	@Query(nativeQuery = true, value = "SELECT * FROM action_event actionEvent "
			+ "WHERE actionEvent.event_type_id=:eventTypeId AND actionEvent.system_id =:systemId "
			+ "AND actionEvent.timing_type_id=:timingTypeId AND actionEvent.action_status =:actionStatus "
			+ "AND actionEvent.partition_key IN (:partitionKey)")
	List<ActionEvent> getSummaryActionEventsBySystemIdAndFrequency(@Param("eventTypeId") Integer eventTypeId, @Param("systemId") Integer systemId,
			@Param("timingTypeId") Integer timingTypeId, @Param("actionStatus") String actionStatus, @Param("partitionKey") List<Integer> partitionKey);

	/**
	 * Filtering on one rule_id and grouping by rule_id folds all matches into at most one row,
	 * which fits the single BaseActionEvent return type; no match gives null.
	 */
	@Query(nativeQuery = true, value = "SELECT * FROM action_event actionEvent "
			+ "WHERE actionEvent.rule_id = :ruleId AND actionEvent.action_status =:status "
			+ "AND actionEvent.partition_key IN (:partitionKey) " + "GROUP BY actionEvent.rule_id")
	BaseActionEvent getRulesGroupById(@Param("ruleId") Integer ruleId, @Param("status") String status,
			@Param("partitionKey") List<Integer> partitionKey);

	/**
	 * Has no partition_key filter, and dynamic_frequency_value is bound and compared as a String.
	 */
	@Query(nativeQuery = true, value = "SELECT COUNT(actionEvent.id) FROM action_event actionEvent "
			+ "WHERE actionEvent.event_type_id=:eventTypeId AND actionEvent.rule_id =:ruleId "
			+ "AND actionEvent.dynamic_frequency_value=:dynamicFrequencyValue AND actionEvent.action_status =:actionStatus ")
	Integer getCountDDActionEventsByRuleIdByDynamicFrequencyValue(@Param("eventTypeId") Integer eventTypeId, @Param("ruleId") Integer ruleId,
			@Param("dynamicFrequencyValue") String dynamicFrequencyValue, @Param("actionStatus") String actionStatus);

}
