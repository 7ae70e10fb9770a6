package com.galrivio.ap.components.ruleEngine.service;

import com.galrivio.ap.components.loginmodule.model.ApLoginUserProfileEntity;
import com.galrivio.ap.components.loginmodule.repository.IApLoginUserProfileRepository;
import com.galrivio.ap.components.loginmodule.service.IApLoginSettingsService;
import com.galrivio.ap.components.ruleEngine.cache.IAttributeValuesCache;
import com.galrivio.ap.components.ruleEngine.cache.IRuleCache;
import com.galrivio.ap.components.ruleEngine.constant.ActionStatus;
import com.galrivio.ap.components.ruleEngine.constant.RuleConstants;
import com.galrivio.ap.components.ruleEngine.converter.RuleConverter;
import com.galrivio.ap.components.ruleEngine.dto.AttributeValuesCustomObject;
import com.galrivio.ap.components.ruleEngine.dto.BaseRuleDTO;
import com.galrivio.ap.components.ruleEngine.dto.RuleDTO;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.ActionEvent;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.AllSeverityActionEvent;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.BaseActionEvent;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.FrequencyEntity;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.IntermediateDataEntity;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.RuleEntity;
import com.galrivio.ap.components.ruleEngine.exception.RuleEngineTablePartitionException;
import com.galrivio.ap.components.ruleEngine.processor.EmailAndSmsContent;
import com.galrivio.ap.components.ruleEngine.repository.IActionEventRepository;
import com.galrivio.ap.components.ruleEngine.repository.IAllSeverityHealthActionEventRepository;
import com.galrivio.ap.components.ruleEngine.repository.IIntermediateDataRepository;
import com.galrivio.ap.components.ruleEngine.repository.IRuleRepository;
import com.galrivio.ap.components.ruleEngine.utils.validator.IRuleValidator;

import java.time.Clock;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;

@Service
public class EventTableReadSchedulerService implements IEventTableReadSchedulerService {

	private static final Logger LOG = LoggerFactory.getLogger(EventTableReadSchedulerService.class);

	/**
	 * Read only by init to size the thread pool, so changing it after init has no effect.
	 */
	@Value("${ruleEngineModuleComponent.fixedThreadPoolExecutorSize}")
	private int fixedThreadPoolSize;

	/**
	 * Created by init; both action_event paths submit their status updates to it.
	 */
	private ExecutorService executor;

	@Autowired
	private IApLoginUserProfileRepository userRepository;

	@Autowired
	private EmailAndSmsContent emailAndSmsContent;

	@Autowired
	private IIntermediateDataRepository intermediateDataRepository;

	@Autowired
	private IRuleCache ruleCache;

	@Autowired
	private IAttributeValuesCache attributeValuesCache;

	@Autowired
	private IActionEventRepository actionEventRepository;

	@Autowired
	private IAllSeverityHealthActionEventRepository allSeverityActionEventRepo;

	@Autowired
	private IRuleValidator ruleValidator;

	@Autowired
	private IRuleRepository ruleRepository;

	@Autowired
	private RuleConverter ruleConverter;

	/**
	 * Replaced on every checkForActionEvents call and read later by saveDataInIntermediateTable,
	 * so a check must load it before any rule is handled.
	 */
	private List<ApLoginUserProfileEntity> userProfileList;

	/**
	 * Static, so it is shared by every instance; each rule's lookup, intermediate save and (for
	 * all-severity) status save run one rule at a time.
	 */
	private static final Object lock = new Object();

	/**
	 * Guards UUID generation, which is called from parallel streams in
	 * saveDataInIntermediateTable.
	 */
	private static final Object keyLock = new Object();

	@Autowired
	private IApLoginSettingsService apLoginSettingsService;

	private List<String> recipientNames;

	@Override
	public void checkForActionEvents() {

		// Profiles are loaded only for the login source the settings report as the original auth
		// provider.
		final String loginSource = apLoginSettingsService.getAuthProvider().getOriginalAuthProvider();

		this.userProfileList = userRepository.getAllProfiles(loginSource);

		final List<BaseRuleDTO> baseDTOList = ruleCache.getBaseRuleDTOList();

		// Rules are handled one after another in the order the cache returns them.
		for (final BaseRuleDTO baseRuleDTO : baseDTOList) {
			checkRuleIdGroupBy(baseRuleDTO);

		}
	}

	private void checkRuleIdGroupBy(final BaseRuleDTO baseDTO) {

		if (baseDTO.getRuleTypeId() == RuleConstants.HEALTH_EVENT_ID) {
			// The full rule is looked up in the cache by rule type id, then by rule id, and the
			// first value of its severityKey attribute is used; the rule must be in the cache with
			// at least one severity value.
			final String severityKeyName = (String) ((AttributeValuesCustomObject) ((RuleDTO) ruleCache.getRuleCacheData()
					.get(baseDTO.getRuleTypeId()).get(baseDTO.getId())).getAttributeData().get("severityKey"))
							.getValues().get(0);

			if (severityKeyName.equals("allSeverityKey")) {
				synchronized (lock) {
					// If the partition lookup throws, this stays empty and the rule is skipped for
					// this run.
					List<Integer> partitionKey = new ArrayList<>();
					try {
						partitionKey = ruleValidator
								.getRequiredPartitionsForTable("all_severity_action_event");
					} catch (final RuleEngineTablePartitionException e) {
						if (LOG.isErrorEnabled()) {
							LOG.error("RULE-ENGINE::Could not get partition for Table:{}",
									"all_severity_action_event");
						}
					}

					if (!ObjectUtils.isEmpty(partitionKey)) {
						List<AllSeverityActionEvent> allSeverityActionEventList = allSeverityActionEventRepo
								.findByRuleIdAndActionStatusOrderByIdDesc(baseDTO.getId(),
										ActionStatus.TODO.name(), partitionKey);

						// The repository orders by id descending, so index 0 is the event with the
						// highest id, and only that one feeds the intermediate table.
						if (!ObjectUtils.isEmpty(allSeverityActionEventList)
								&& !(ObjectUtils.isEmpty(allSeverityActionEventList.get(0)))) {
							saveDataInIntermediateTable(allSeverityActionEventList.get(0), partitionKey);

							// The cast holds because updateActionEventStatus returns the same
							// event objects after setting their status.
							allSeverityActionEventList = (List<AllSeverityActionEvent>) updateActionEventStatus(
									allSeverityActionEventList);
							try {
								allSeverityActionEventRepo.saveAll(allSeverityActionEventList);
							} catch (final Exception e) {
								if (LOG.isErrorEnabled()) {
									LOG.error("RULE-ENGINE::Could not perform Update operation on Table:{}",
											"all_severity_action_event");
								}
							}
						}
					}
				}
			} else {
				synchronized (lock) {
					updateActionEvents(baseDTO.getId());
				}
			}

		} else {
			synchronized (lock) {
				if (baseDTO.getRuleTypeId() == RuleConstants.DD_EVENT_ID) {
					updateDDActionEvents(baseDTO.getId());
				} else {
					updateActionEvents(baseDTO.getId());
				}
			}
		}

	}

	private void updateActionEvents(final Integer ruleId) {
		List<Integer> partitionKey = new ArrayList<>();
		try {
			partitionKey = ruleValidator.getRequiredPartitionsForTable("action_event");
		} catch (final RuleEngineTablePartitionException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("RULE-ENGINE::Could not get partition for Table:{}", "action_event");
			}
		}
		// An empty key list, for example after a failed partition lookup, means no query and no
		// notification.
		if (!ObjectUtils.isEmpty(partitionKey)) {
			final List<ActionEvent> actionEventList = actionEventRepository.findByRuleIdAndActionStatusOrderByIdDesc(
					ruleId, ActionStatus.TODO.name(), partitionKey);

			// The events are sorted again by capture time, newest first, so index 0 is the latest
			// captured event rather than the highest id.
			final List<ActionEvent> sortedActionEventList = actionEventList.stream()
					.sorted((obj1, obj2) -> obj2.getPrimaryKey().getCaptureTime()
							.compareTo(obj1.getPrimaryKey().getCaptureTime()))
					.collect(Collectors.toList());

			if (!ObjectUtils.isEmpty(sortedActionEventList) && !(ObjectUtils.isEmpty(sortedActionEventList.get(0)))) {

				saveDataInIntermediateTable(sortedActionEventList.get(0), partitionKey);
				// The status update is queued and this method returns at once, so the lock can be
				// released before the events are marked PROCESSED.
				executor.submit(() -> {
					// Updating action event table status via batch wise:
					updateActionEventList(sortedActionEventList);
				});
			}
		}
	}

	/**
	 * DD rules query action_event without partition keys, and null is passed on as the partition
	 * key list.
	 */
	private void updateDDActionEvents(final Integer ruleId) {
		final List<ActionEvent> actionEventList = actionEventRepository
				.findByRuleIdAndActionStatusWithoutPartitionKey(ruleId, ActionStatus.TODO.name());

		final List<ActionEvent> sortedActionEventList = actionEventList.stream()
				.sorted((obj1, obj2) -> obj2.getPrimaryKey().getCaptureTime()
						.compareTo(obj1.getPrimaryKey().getCaptureTime()))
				.collect(Collectors.toList());

		if (!ObjectUtils.isEmpty(sortedActionEventList) && !(ObjectUtils.isEmpty(sortedActionEventList.get(0)))) {

			saveDataInIntermediateTable(sortedActionEventList.get(0), null);
			executor.submit(() -> {
				// Updating action event table status via batch wise:
				updateActionEventList(sortedActionEventList);
			});
		}

	}

	private void updateActionEventList(final List<ActionEvent> actionEventList) {
		// Works in batches of ten: 23 events give batches 0-9, 10-19 and 20-22. A failed batch is
		// logged and the next one is still tried.
		for (int i = 0; i < actionEventList.size(); i += 10) {

			List<ActionEvent> batch = new ArrayList<>();
			// The slice is copied so each batch is independent of the source list.
			batch.addAll(
					actionEventList.subList(i, Math.min(i + 10, actionEventList.size())));
			batch = (List<ActionEvent>) updateActionEventStatus(batch);
			LOG.info("Status updated for action_event table");
			try {
				actionEventRepository.saveAll(batch);
			} catch (final Exception e) {
				if (LOG.isErrorEnabled()) {
					LOG.error("RULE-ENGINE::Could not perform Update operation on Table:{}",
							"action_event");
				}
			}
		}
	}

	private void saveDataInIntermediateTable(final BaseActionEvent baseActionEvent,
			final List<Integer> partitionKey) {
		// The comma-separated group string is trimmed, blanks dropped and duplicates removed: " 3,
		// 5,,3" gives [3, 5]. A part that is not a number throws NumberFormatException.
		List<Long> groupIds = baseActionEvent.getGroups() != null && !baseActionEvent.getGroups().isEmpty()
				? Arrays.stream(baseActionEvent.getGroups().split(",")).map(String::trim)
						.filter(s -> !s.isEmpty())
						.map(Long::valueOf).distinct().collect(Collectors.toList())
				: Collections.emptyList();
		final StringBuilder sbEmailBody = new StringBuilder();
		final StringBuilder sbSmsBody = new StringBuilder();
		final Integer ruleId = baseActionEvent.getRuleId();

		// Throws NoSuchElementException if the rule id is no longer in the repository.
		final RuleEntity ruleEntity = ruleRepository.findById(ruleId).get();
		final RuleDTO ruleDTO = ruleConverter.convertRuleEntityToRuleDTO(ruleEntity);

		// recipientNames is a field, set from the rule's recipientKey. A rule without one gets null,
		// not the recipients of the rule handled before it.
		if(ruleDTO.getAttributeData().get("recipientKey")!=null){
			recipientNames = ((AttributeValuesCustomObject) ruleDTO.getAttributeData().get("recipientKey"))
								.getValues();
		} else {
			recipientNames = null;
		}

		// Also sets the event's notification count, which both converters then copy into each row.
		buildNotificationData(sbEmailBody, sbSmsBody, baseActionEvent,
				baseActionEvent.getEventTypeId(), partitionKey);

		// With no profiles loaded, nothing is saved, not even the extra DD email addresses.
		if (!ObjectUtils.isEmpty(userProfileList)) {

			Set<ApLoginUserProfileEntity> users = null;
			// For DD events, a user matches through a group that is in the event's groups and
			// whose display name is in recipientNames. Users whose username is listed there are
			// added too.
			if (baseActionEvent.getEventTypeId() == RuleConstants.DD_EVENT_ID) {
				users = userProfileList.stream()
						.filter(user -> user.getGroups().stream().anyMatch(
								group -> groupIds.contains(group.getId()) && recipientNames != null
										&& recipientNames.contains(group.getDisplayName())))
						.collect(Collectors.toSet());
						
		    	Set<ApLoginUserProfileEntity> usersByUsername = userProfileList.stream()
        	               .filter(user -> recipientNames != null && recipientNames.stream().anyMatch(recipient -> recipient.equals(user.getUsername())))
        	               .collect(Collectors.toSet());

				users.addAll(usersByUsername);
			} else {
				// For other event types, any shared group is enough, and recipient names play no
				// part.
				users = userProfileList.stream().filter(
						user -> user.getGroups().stream().anyMatch(group -> groupIds.contains(group.getId())))
						.collect(Collectors.toSet());
			}

			List<IntermediateDataEntity> dataEntityList = new ArrayList<>();

			// An event without groups gives no user rows, even for DD users matched by username,
			// though extra DD emails are still added below.
			if (!ObjectUtils.isEmpty(groupIds)) {
				dataEntityList = users.parallelStream()
						.map(userProfile -> convertBaseActionEventToIntermediateDataEntity(baseActionEvent,
								userProfile, sbEmailBody, sbSmsBody))
						.collect(Collectors.toList());
			}

			// Extra email addresses from the userEmailKey attribute apply only to DD events, one
			// row each, with the same message text.
			if (baseActionEvent.getEventTypeId() == RuleConstants.DD_EVENT_ID
					&& !ObjectUtils.isEmpty(ruleDTO.getAttributeData().get("userEmailKey"))) {
				final List<String> additionalUsersEmail = ((AttributeValuesCustomObject) ruleDTO.getAttributeData()
						.get("userEmailKey")).getValues();
				for (final String email : additionalUsersEmail) {
					dataEntityList.add(convertBaseActionEventToIntermediateDataEntityForExternalUser(baseActionEvent,
							email, sbEmailBody, sbSmsBody));
				}
			}
			if (!ObjectUtils.isEmpty(dataEntityList)) {
				saveEntity(dataEntityList);
			}
		}

	}

	private void saveEntity(final List<IntermediateDataEntity> dataEntityList) {
		// Same ten-row batching as updateActionEventList; a failed batch is logged and skipped.
		for (int i = 0; i < dataEntityList.size(); i += 10) {

			List<IntermediateDataEntity> batch = new ArrayList<>();
			batch.addAll(dataEntityList.subList(i,
					Math.min(i + 10, dataEntityList.size())));

			try {
				intermediateDataRepository.saveAll(batch);
			} catch (final Exception e) {
				if (LOG.isErrorEnabled()) {
					LOG.error("RULE-ENGINE::Could not perform Save operation on Table:{}",
							"intermediate_data");
				}
			}
		}

	}

	private void buildNotificationData(final StringBuilder sbEmailBody, final StringBuilder sbSmsBody,
			final BaseActionEvent actionEvent, final Integer ruleTypeId, final List<Integer> partitionKey) {
		// Stays 0 for a rule type other than health, performance or DD, and 0 is then passed to
		// both message builders.
		Integer rowCount = 0;

		if (ruleTypeId == RuleConstants.HEALTH_EVENT_ID) {
			rowCount = emailAndSmsContent.getHealthActionEventCount(actionEvent, partitionKey);
		} else if (ruleTypeId == RuleConstants.PERFORMANCE_EVENT_ID) {
			rowCount = emailAndSmsContent.getPerformanceActionEventCount(actionEvent, partitionKey);
		} else if (ruleTypeId == RuleConstants.DD_EVENT_ID) {
			rowCount = emailAndSmsContent.getDDActionEventCount(actionEvent);
		}
		actionEvent.setNotificationCount(rowCount);
		sbEmailBody.append(emailAndSmsContent.getEmailMessageBody(ruleTypeId, actionEvent, rowCount));
		sbSmsBody.append(emailAndSmsContent.getSmsMessageBody(ruleTypeId, actionEvent, rowCount));

	}

	/**
	 * Builds a row for a bare email address: no phone number, always the DD hours:minutes
	 * frequency, and no 140-character SMS replacement.
	 */
	private IntermediateDataEntity convertBaseActionEventToIntermediateDataEntityForExternalUser(
			final BaseActionEvent baseActionEvent, final String email, final StringBuilder sbEmailBody,
			final StringBuilder sbSmsBody) {
		final IntermediateDataEntity dataEntity = new IntermediateDataEntity();

		dataEntity.setEmailDetails(sbEmailBody.toString());
		dataEntity.setSmsDetails(sbSmsBody.toString());
		dataEntity.setRuleId(baseActionEvent.getRuleId());

		dataEntity.setEmailAddress(email);
		dataEntity.setFrequency(
				getDynamicFrequencyValueInSeconds(baseActionEvent.getDynamicFrequencyValue()));

		dataEntity.setEventTypeId(baseActionEvent.getEventTypeId());

		dataEntity.setNotificationTitle(baseActionEvent.getNotificationTitle());
		dataEntity.setRecipientValue(baseActionEvent.getRecipientValue());
		// The system name is used when the label is null or empty.
		dataEntity.setSystemLabel(StringUtils.isEmpty(baseActionEvent.getSystemLabel())
				? baseActionEvent.getSystemName()
				: baseActionEvent.getSystemLabel());

		dataEntity.setNotificationTypeKey(baseActionEvent.getNotificationTypeKey());
		dataEntity.setHealthRuleSeverityTypeKey(baseActionEvent.getHealthRuleSeverityTypeKey());
		dataEntity.setNotificationCount(baseActionEvent.getNotificationCount());

		// Capture time is the current UTC instant, and the partition key is the hourly key derived
		// from that same instant.
		dataEntity.getPrimaryKey().setCaptureTime(Clock.systemUTC().instant());
		dataEntity.getPrimaryKey().setPartitionKey(
				ruleValidator.generateHourlyPartitionKey(dataEntity.getPrimaryKey().getCaptureTime()));
		dataEntity.getPrimaryKey().setId(getIdForTable());

		return dataEntity;
	}

	private IntermediateDataEntity convertBaseActionEventToIntermediateDataEntity(
			final BaseActionEvent baseActionEvent, final ApLoginUserProfileEntity userProfile,
			final StringBuilder sbEmailBody, final StringBuilder sbSmsBody) {

		final IntermediateDataEntity dataEntity = new IntermediateDataEntity();

		dataEntity.setEmailDetails(sbEmailBody.toString());
		// For DD events, SMS text longer than 140 characters is replaced by a fixed short message;
		// the email text is kept in full.
		if (baseActionEvent.getEventTypeId() == RuleConstants.DD_EVENT_ID
				&& sbSmsBody.toString().length() > 140) {
			dataEntity.setSmsDetails("Login to the FA application for more details");
		} else {
			dataEntity.setSmsDetails(sbSmsBody.toString());
		}

		dataEntity.setRuleId(baseActionEvent.getRuleId());
		dataEntity.setEmailAddress(userProfile.getEmail());
		dataEntity.setPhoneNumber(userProfile.getPhone());

		// DD events store their hours:minutes value in seconds; other types look up their
		// frequency id.
		if (baseActionEvent.getEventTypeId() == RuleConstants.DD_EVENT_ID) {
			dataEntity.setFrequency(
					getDynamicFrequencyValueInSeconds(baseActionEvent.getDynamicFrequencyValue()));
		} else {
			dataEntity.setFrequency(getFrequencyValueInSeconds(baseActionEvent.getFrequencyId()));
		}

		dataEntity.setEventTypeId(baseActionEvent.getEventTypeId());

		dataEntity.setNotificationTitle(baseActionEvent.getNotificationTitle());
		dataEntity.setRecipientValue(baseActionEvent.getRecipientValue());
		dataEntity.setSystemLabel(StringUtils.isEmpty(baseActionEvent.getSystemLabel())
				? baseActionEvent.getSystemName()
				: baseActionEvent.getSystemLabel());

		dataEntity.setNotificationTypeKey(baseActionEvent.getNotificationTypeKey());
		dataEntity.setHealthRuleSeverityTypeKey(baseActionEvent.getHealthRuleSeverityTypeKey());
		dataEntity.setNotificationCount(baseActionEvent.getNotificationCount());

		dataEntity.getPrimaryKey().setCaptureTime(Clock.systemUTC().instant());
		dataEntity.getPrimaryKey().setPartitionKey(
				ruleValidator.generateHourlyPartitionKey(dataEntity.getPrimaryKey().getCaptureTime()));
		dataEntity.getPrimaryKey().setId(getIdForTable());

		return dataEntity;
	}

	private String getIdForTable() {

		synchronized (keyLock) {
			// Each row gets a random UUID string as its id.
			return UUID.randomUUID().toString();
		}
	}

	private Integer getFrequencyValueInSeconds(final Integer frequencyId) {
		// Looks up the cached frequency list under "frequencyKey" and uses the first entry whose
		// id matches.
		final Optional<FrequencyEntity> frequencyEntity = ((List<FrequencyEntity>) attributeValuesCache
				.getAttributeValues().get("frequencyKey")).stream()
						.filter(frequencyObj -> frequencyObj.getId() == frequencyId).findFirst();

		// Returns 0 when no entry matches or its seconds value is empty.
		return (frequencyEntity.isPresent() && !ObjectUtils.isEmpty(frequencyEntity.get().getFrequencyValueInSec()))
				? frequencyEntity.get().getFrequencyValueInSec().intValue()
				: 0;
	}

	// Converts an "hours:minutes" value into seconds.
	private Integer getDynamicFrequencyValueInSeconds(final String frequencyValue) {
		// Needs at least two colon-separated numeric parts: extra parts are ignored, and fewer
		// parts throw ArrayIndexOutOfBoundsException.
		final String[] components = frequencyValue.split(":");
		final int hours = Integer.parseInt(components[0]);
		final int minutes = Integer.parseInt(components[1]);

		// For "1:30": 1 * 3600 + 30 * 60 = 5400 seconds.
		return hours * 3600 + minutes * 60;
	}

	private List<? extends BaseActionEvent> updateActionEventStatus(
			final List<? extends BaseActionEvent> actionEventList) {
		// Sets the status on the given objects themselves; the returned list holds those same
		// objects.
		return actionEventList.parallelStream().map(actionEvent -> {
			actionEvent.setActionStatus(ActionStatus.PROCESSED.name());
			return actionEvent;
		}).collect(Collectors.toList());
	}

	/**
	 * @param fixedThreadPoolSize the fixedThreadPoolSize to set
	 */
	public void setFixedThreadPoolSize(final int fixedThreadPoolSize) {
		this.fixedThreadPoolSize = fixedThreadPoolSize;
	}

	@PostConstruct
	public void init() {
		// Must run before checkForActionEvents, because both action_event paths submit work to
		// this pool.
		executor = Executors.newFixedThreadPool(this.fixedThreadPoolSize);
	}

}
