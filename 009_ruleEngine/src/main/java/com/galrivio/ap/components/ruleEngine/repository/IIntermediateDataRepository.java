/*
 * Reads intermediate_data rows, which carry a notification's recipient, email and SMS details,
 * status and capture, process and sent timestamps. One paged query lists rows for a set of
 * statuses, and two others work on rows with no sent_time. One of these lists the addresses that
 * have pending rows, and the other fetches the pending rows for a single address.
 */
package com.galrivio.ap.components.ruleEngine.repository;

import com.galrivio.ap.components.ruleEngine.entity.hibernate.IntermediateDataEntity;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface IIntermediateDataRepository extends JpaRepository<IntermediateDataEntity, Integer> {

	/**
	 * Each column is aliased to its own name so the native result maps onto
	 * IntermediateDataEntity. Grouping by rule_id and process_start_time gives one row per rule
	 * run, newest sent_time first. Pageable adds the limit and offset, and countQuery supplies the
	 * Page totals.
	 */
	@Query(value = "SELECT iD.id as id,iD.notification_count as notification_count, iD.rule_id as rule_id, iD.system_label as system_label, "
			+ "iD.notification_type_key as notification_type_key, iD.notification_title as notification_title, iD.event_type_id as event_type_id, "
			+ "iD.recipient_value as recipient_value, iD.health_rule_severity_type_key as health_rule_severity_type_key, "
			+ "iD.email_details as email_details , iD.sms_details as sms_details , "
			+ "iD.email_address as email_address, iD.phone_number as phone_number, iD.frequency as frequency, "
			+ "iD.action_status as action_status, iD.process_start_time as process_start_time, iD.sent_time as sent_time, "
			+ "iD.capture_time as capture_time, iD.partition_key as partition_key "
			+ "FROM intermediate_data iD WHERE iD.action_status IN (:action_status) GROUP BY iD.rule_id, iD.process_start_time "
			+ "ORDER BY iD.sent_time DESC", countQuery = "SELECT count(1) FROM intermediate_data iD "
					+ " WHERE iD.action_status IN (:action_status) GROUP BY iD.rule_id,iD.process_start_time ", nativeQuery = true)
	Page<IntermediateDataEntity> getAllEventNotification(
			@Param("action_status") List<String> action_status,
			Pageable pageable);

	/**
	 * Returns only unsent rows (sent_time IS NULL) for one exact address and status, with the most
	 * recently captured first.
	 */
	@Query(nativeQuery = true, value = "SELECT * from intermediate_data iD WHERE iD.email_address=:emailAddress "
			+ "AND iD.action_status=:actionStatus AND iD.sent_time IS NULL ORDER BY iD.capture_time DESC")
	List<IntermediateDataEntity> getAllRecordsByEmailAddress(@Param("emailAddress") String emailAddress,
			@Param("actionStatus") String actionStatus);

	/**
	 * GROUP BY email_address yields one row per address with pending unsent rows; each address can
	 * then be passed to getAllRecordsByEmailAddress with the same status.
	 */
	@Query(nativeQuery = true, value = "SELECT * from intermediate_data iD WHERE "
			+ "iD.action_status=:actionStatus AND iD.sent_time IS NULL GROUP BY iD.email_address")
	List<IntermediateDataEntity> getListOfAllUsers(
			@Param("actionStatus") String actionStatus);
}
