package com.galrivio.ap.components.ruleEngine.service;

import com.galrivio.ap.components.ruleEngine.cache.IAttributeValuesCache;
import com.galrivio.ap.components.ruleEngine.constant.ActionStatus;
import com.galrivio.ap.components.ruleEngine.constant.RuleConstants;
import com.galrivio.ap.components.ruleEngine.converter.message.IRuleLocalizedMessageConverter;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.BaseCustomValuesEntity;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.IntermediateDataEntity;
import com.galrivio.ap.components.ruleEngine.entity.hibernate.LastMessageSentEntity;
import com.galrivio.ap.components.ruleEngine.exception.RuleEngineTablePartitionException;
import com.galrivio.ap.components.ruleEngine.processor.SendEmailAndSMS;
import com.galrivio.ap.components.ruleEngine.repository.IFrequencyRepository;
import com.galrivio.ap.components.ruleEngine.repository.IIntermediateDataRepository;
import com.galrivio.ap.components.ruleEngine.repository.ILastMessageSentRepository;
import com.galrivio.ap.components.ruleEngine.repository.IRuleRepository;
import com.galrivio.ap.components.ruleEngine.utils.validator.IRuleValidator;

import java.io.IOException;
import java.time.Clock;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.management.InvalidAttributeValueException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.ObjectUtils;

@Service
public class IntermediateTableService implements IIntermediateTableService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(IntermediateTableService.class);
    /**
     * Static, so one lock is shared by every instance of this service; it guards only the id
     * generation in getIdForTable.
     */
    private static final Object lock = new Object();

    /**
     * Number of worker threads for the notification pool; it is read once in init, so a later
     * change through the setter does not resize the running pool.
     */
    @Value("${ruleEngineModuleComponent.fixedThreadPoolExecutorSize}")
    private int fixedThreadPoolSize;
    
    /**
     * Created in init and null until then, so composeAndSendEmailSms depends on init having run.
     */
    private ExecutorService executor;

    @Autowired
    private IIntermediateDataRepository intermediateDataRepository;

    @Autowired
    private IRuleRepository ruleRepository;

    @Autowired
    private ILastMessageSentRepository lastMessageSentRepository;

    @Autowired
    private SendEmailAndSMS sendEmailAndSms;

    @Autowired
    private IFrequencyRepository frequencyRepository;

    @Autowired
    private IRuleLocalizedMessageConverter messageConverter;

    @Autowired
    private IAttributeValuesCache attributeValuesCache;

    @Autowired
    private IRuleValidator ruleValidator;

    /**
     * Maps a frequency in minutes to the time its last batch was recorded as sent. Optional.empty
     * marks a known frequency with no stored send, and a frequency first seen on a row is seeded
     * during processing. getLastMessageSentMap replaces the whole map, and the dynamic load then
     * merges into it.
     */
    private ConcurrentHashMap<Integer, Optional<Instant>> frequencyMap = new ConcurrentHashMap<>();

    /**
     * Frequencies that had at least one row handed to the pool in the current run; it is filled on
     * the calling thread and read once the user loop ends.
     */
    private Set<Integer> frequencySet = Collections.synchronizedSet(new HashSet<>());

    @Override
    @Transactional
    public void composeAndSendEmailSms() {
        // Stays empty when the partition lookup fails, which skips the whole send step.
        List<Integer> partitionKey = new ArrayList<>();

        try {
            partitionKey = ruleValidator.getRequiredPartitionsForTable("intermediate_data");
        } catch (RuleEngineTablePartitionException e) {
        	if (LOGGER.isErrorEnabled()) {
                LOGGER.error("RULE-ENGINE::Could not get partition for Table:{}", "intermediate_data");
            }
        }

        // The set collects the frequencies that got sends in this run and drives the timestamp
        // update below. It is emptied even for a run that reads nothing.
        frequencySet.clear();
        // Taken before any row is read, so a row captured while the run goes on is newer than
        // the last-sent time recorded below.
        Instant updationTime = Clock.systemUTC().instant().truncatedTo(ChronoUnit.SECONDS);

        // With no partitions for intermediate_data no rows are read, so the timestamp loop below
        // sees an empty set and writes nothing.
        if(!ObjectUtils.isEmpty(partitionKey)) {
	        // A failed property load is only logged; the send step still goes ahead.
	        try {
	            sendEmailAndSms.loadSmsPropertyFile();
	            sendEmailAndSms.loadPropertyFile();
	        } catch (InvalidAttributeValueException | IOException e) {
	            if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("Failed to load Email/SMS property file", e);
                }
	        }

            List<IntermediateDataEntity> userList = intermediateDataRepository.getListOfAllUsers(ActionStatus.TODO.name());

            if(!ObjectUtils.isEmpty(userList)) {

                // Shared by every batch in this run and stored on each saved row as its process
                // start time.
                Instant processStartTime = Clock.systemUTC().instant().truncatedTo(ChronoUnit.SECONDS);

                for(IntermediateDataEntity user : userList) {
                    composeAndSendEmailSmsForEachUser(user, processStartTime);
                }
            }
        }

        // Every frequency that had rows queued in this run gets one new last-sent time, taken
        // before the reads. This does not wait for the asynchronous sends or depend on their
        // outcome.
        frequencySet.forEach(frequency -> {
            // The per-user step has already put every queued frequency into the map, so this check
            // passes for them; the map entry is updated before the record is written.
            if(frequencyMap.containsKey(frequency)) {
                frequencyMap.put(frequency, Optional.of(updationTime));
                updateLastSentMessage(updationTime, frequency);
            }
        });
    }

    private void composeAndSendEmailSmsForEachUser(IntermediateDataEntity user, Instant processStartTime) {
        List<IntermediateDataEntity> allRowsForUser = getAllRecordsByUser(user.getEmailAddress());

        if(!ObjectUtils.isEmpty(allRowsForUser)) {
            List<IntermediateDataEntity> filteredList = new ArrayList<IntermediateDataEntity>();

            for(var row : allRowsForUser) {
                // ObjectUtils.isEmpty is true both for a missing key and for Optional.empty, so
                // either case is seeded with one minute before now. For frequency 1 the next time
                // then equals now and the rows are due at once; for frequency 5 the next time is
                // four minutes away and the rows wait.
                if(ObjectUtils.isEmpty(frequencyMap.get(row.getFrequencyInMinutes()))) {
                    frequencyMap.put(row.getFrequencyInMinutes(),
                            Optional.of(Clock.systemUTC().instant().minus(1, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS)));
                }
                Optional<Instant> optionalSentTime = frequencyMap.get(row.getFrequencyInMinutes());

                Instant lastMailSentTime = !optionalSentTime.isEmpty() ? optionalSentTime.get().truncatedTo(ChronoUnit.SECONDS) : Clock.systemUTC().instant().truncatedTo(ChronoUnit.SECONDS);
                // Example: a last time of 10:00:30 with frequency 5 gives a next time of 10:05:30.
                // At 10:03:00 the row is skipped; at 10:06:10 it goes on to the window check.
                Instant nextMailSentTime = lastMailSentTime.plus(row.getFrequencyInMinutes(), ChronoUnit.MINUTES).truncatedTo(ChronoUnit.SECONDS);
                Instant now = Clock.systemUTC().instant().truncatedTo(ChronoUnit.SECONDS);

                if(now.isBefore(nextMailSentTime)) {
                	continue; //skip the records for which frequency not reached yet
                }

                LOGGER.debug("Capture Time: {}", row.getPrimaryKey().getCaptureTime());
                LOGGER.debug("lastMailSentTime: {}", lastMailSentTime);
                LOGGER.debug("nextMailSentTime: {}", nextMailSentTime);

                // A row is kept if it was captured after the last send and no later than the
                // current minute, or if its capture minute equals the minute of the last or the
                // next send time. With last 10:00:30, next 10:05:30 and now 10:06:10, a row at
                // 10:00:10 is kept by the last-minute match, a row at 10:05:50 by the first test,
                // and a row at 10:07:00 by none of them.
                if(((row.getPrimaryKey().getCaptureTime().isAfter(lastMailSentTime)
                        && (row.getPrimaryKey().getCaptureTime().truncatedTo(ChronoUnit.MINUTES).isBefore(now.truncatedTo(ChronoUnit.MINUTES))
                                || row.getPrimaryKey().getCaptureTime().truncatedTo(ChronoUnit.MINUTES).equals(now.truncatedTo(ChronoUnit.MINUTES)))))
                        || row.getPrimaryKey().getCaptureTime().truncatedTo(ChronoUnit.MINUTES).equals(lastMailSentTime.truncatedTo(ChronoUnit.MINUTES))
                                || row.getPrimaryKey().getCaptureTime().truncatedTo(ChronoUnit.MINUTES).equals(nextMailSentTime.truncatedTo(ChronoUnit.MINUTES))
                                ){
                    filteredList.add(row);
                }
            }

            if(!ObjectUtils.isEmpty(filteredList)) {
                executor.execute(() -> processNotifications(filteredList, processStartTime));
                frequencySet.addAll(filteredList.stream().map(IntermediateDataEntity::getFrequencyInMinutes).collect(Collectors.toSet()));
            }
        }
    }

    /**
     * Runs on a pool thread. It sends one message set for the whole list, then stamps every row
     * with the outcome, this run's start time and the untruncated time at which sending finished.
     */
    private void processNotifications(List<IntermediateDataEntity> filteredList, Instant processStartTime) {

        boolean status = sendEmailSmsForEachUser(filteredList);
        Instant messageSentTime = Clock.systemUTC().instant();

        saveEntity(filteredList, getActionStatus(status), processStartTime, messageSentTime);
    }

    /**
     * Builds one email body and one SMS body from the rows and sends them to the first row's email
     * address and phone number. It returns false without sending when neither channel is enabled,
     * which marks every row FAILED.
     */
    private boolean sendEmailSmsForEachUser(List<IntermediateDataEntity> filteredList) {

    	boolean status = false;

    	if(sendEmailAndSms.isSMSEnabled() || sendEmailAndSms.isEmailEnabled()) {
            StringBuilder sbEmailBody = new StringBuilder();
            StringBuilder sbSmsBody = new StringBuilder();
            Set<Integer> ruleIds = new HashSet<>();
            String emailSubject;
            String notificationType;
            Set<String> notificationSet = new HashSet<>();
            boolean ddFlag = false;

            String userEmailAddress = filteredList.get(0).getEmailAddress();
            String userPhoneNumber = filteredList.get(0).getPhoneNumber();

            if(filteredList.size() > 1) {
                int totalEventCountForSms = 0;
                int alertCount = 0;
                for(var row : filteredList) {
                    // A DD alert is counted once per rule id, and only when its key is not smsKey
                    // in any letter case. Because ruleIds.add runs first on every row, a rule id
                    // first seen on a non-DD row is not counted on a later DD row.
                    if(ruleIds.add(row.getRuleId()) && row.getEventTypeId() == RuleConstants.DD_EVENT_ID
                            && !row.getNotificationTypeKey().equalsIgnoreCase("smsKey")) {
                        alertCount++;
                    }
                    notificationType = getNotificationTypeValue(row.getNotificationTypeKey());

                    prepareEmailMessageContent(sbEmailBody, notificationType, row);
                    prepareSmsMessageContent(sbSmsBody, notificationType, row);

                    notificationSet.add(notificationType);

                    // Only SMS or BOTH rows that are not summary events add their notification
                    // count to the SMS total.
                    if(row.getEventTypeId() != RuleConstants.SUMMARY_EVENT_ID
                            && (notificationType.equals("SMS") || notificationType.equals("BOTH"))) {
                        totalEventCountForSms = totalEventCountForSms + row.getNotificationCount().intValue();
                    }
                    // On a DD row the SMS body is replaced by the login text when it passes 140
                    // characters or already contains that text, so once that happens each later DD
                    // row resets the body again.
                    if(row.getEventTypeId() == RuleConstants.DD_EVENT_ID) {
                        ddFlag = true;
                        if(sbSmsBody.toString().contains("Login to the FA application for more details")
                                || sbSmsBody.length() > 140) {
                            sbSmsBody.setLength(0);
                            sbSmsBody = new StringBuilder("Login to the FA application for more details");
                        }
                    }
                    // ddFlag ends up reflecting only the last row: a final DD row selects the
                    // alert-count subject and skips the aggregated SMS text, whatever rows came
                    // before it.
                    if(row.getEventTypeId() != RuleConstants.DD_EVENT_ID) {
                        ddFlag = false;
                    }
                }
                if(!ddFlag) {
                    // Example: SMS counts of 3 and 4 append 7 and then the localized aggregated
                    // text after the per-row SMS content.
                    prepareAggregatedSMSContent(totalEventCountForSms, sbSmsBody);
                    emailSubject = messageConverter.getRuleLocalizedMessage(null, "EmailnotificationTitleKey");
                } else {
                    emailSubject = "[Field Analytics] " + alertCount + " Alerts";
                }
            } else {
                String notificationTypeKey = filteredList.get(0).getNotificationTypeKey();
                notificationType = getNotificationTypeValue(notificationTypeKey);
                notificationSet.add(notificationType);

                if(filteredList.get(0).getEventTypeId() == RuleConstants.DD_EVENT_ID) {
                    // With a single row this count is always 1.
                    emailSubject = "[Field Analytics] " + filteredList.size() + " Alerts";
                } else {
                    emailSubject = filteredList.get(0).getNotificationTitle();
                }
                prepareMessageContent(sbEmailBody, sbSmsBody, notificationType, filteredList.get(0).getEmailDetails(), filteredList.get(0).getSmsDetails());
            }

            status = getMessageSentStatus(sbEmailBody, sbSmsBody, userEmailAddress, userPhoneNumber, notificationSet, emailSubject);
        }
    	return status;
    }

    /**
     * BOTH on any row, or EMAIL and SMS on different rows, sends both messages. Both sends are
     * attempted even if the email fails, and success needs both. A set holding none of EMAIL, SMS
     * or BOTH returns false.
     */
    private boolean getMessageSentStatus(StringBuilder sbEmailBody, StringBuilder sbSmsBody, String userEmailAddress, String userPhoneNumber,
            Set<String> notificationSet, String emailSubject) {
        boolean status = false;
        if(notificationSet.contains("BOTH")
                || (notificationSet.contains("EMAIL") && notificationSet.contains("SMS"))) {

            boolean emailStatus = sendEmailAndSms.sendEmail(userEmailAddress, emailSubject, sbEmailBody.toString());
            boolean smsStatus = sendEmailAndSms.sendSMS(userPhoneNumber, sbSmsBody.toString());
            status = emailStatus && smsStatus;
        } else if (notificationSet.contains("EMAIL")) {
            status = sendEmailAndSms.sendEmail(userEmailAddress, emailSubject, sbEmailBody.toString());
        } else if (notificationSet.contains("SMS")) {
            status = sendEmailAndSms.sendSMS(userPhoneNumber, sbSmsBody.toString());
        }
        return status;
    }

    /**
     * Finds the first cached value under notificationTypeKey whose key matches and returns its
     * label in upper case, so a label of Both gives BOTH. An unknown key or an empty label falls
     * back to EMAIL.
     */
    private String getNotificationTypeValue(String notificationTypeKey) {
        Optional<? extends BaseCustomValuesEntity> attributeValue = attributeValuesCache.getAttributeValues()
                .get("notificationTypeKey").stream().filter(value -> value.getKey().equals(notificationTypeKey)).findFirst();

        return (attributeValue.isPresent() && !StringUtils.isEmpty(attributeValue.get().getLabel()))
                ? attributeValue.get().getLabel().toUpperCase() : "EMAIL";
    }

    private ActionStatus getActionStatus(boolean status) {
        return status ? ActionStatus.COMPLETE : ActionStatus.FAILED;
    }

    private List<IntermediateDataEntity> getAllRecordsByUser(String userEmail) {
        return intermediateDataRepository.getAllRecordsByEmailAddress(userEmail, ActionStatus.TODO.name());
    }

    /**
     * Only EMAIL and BOTH add to the email body; any other type leaves it unchanged, and
     * prepareSmsMessageContent treats SMS and BOTH the same way.
     */
    private void prepareEmailMessageContent(StringBuilder sbEmailBody, String notificationType, IntermediateDataEntity row) {
        switch(notificationType) {
            case "EMAIL":
            case "BOTH":
                composeEmail(sbEmailBody, row.getEmailDetails());
                break;
            default:
                break;
        }
    }

    private void prepareSmsMessageContent(StringBuilder sbSmsBody, String notificationType, IntermediateDataEntity row) {
        switch(notificationType) {
            case "SMS":
            case "BOTH":
                composeSms(sbSmsBody, row.getSmsDetails());
                break;
            default:
                break;
        }
    }

    /**
     * Single-row variant. An unrecognized type is logged and adds nothing to either body, and
     * getMessageSentStatus then returns false for it.
     */
    private void prepareMessageContent(StringBuilder sbEmailBody, StringBuilder sbSmsBody,
            String notificationType, String emailMessage, String smsMessage) {
        switch(notificationType) {
        case "EMAIL":
            composeEmail(sbEmailBody, emailMessage);
            break;
        case "SMS":
            composeSms(sbSmsBody, smsMessage);
            break;
        case "BOTH":
            composeEmail(sbEmailBody, emailMessage);
            composeSms(sbSmsBody, smsMessage);
            break;
        default:
        	if (LOGGER.isErrorEnabled()) {
                LOGGER.error("Invalid delivery notification type");
            }
        }
    }

    /**
     * Each message ends with an HTML line break so that combined messages show on separate lines.
     */
    private void composeEmail(StringBuilder sbEmailBody, String emailMessage) {
        sbEmailBody.append(emailMessage).append("<BR/>");
    }

    /**
     * A trailing space separates combined SMS messages.
     */
    private void composeSms(StringBuilder sbSmsBody, String smsMessage) {
        sbSmsBody.append(smsMessage).append(" ");
    }

    /**
     * The count prefix is left out when the total is zero, so only the localized text is appended.
     */
    private void prepareAggregatedSMSContent(int totalEventCountForSms, StringBuilder sbSmsBody) {
        if(totalEventCountForSms != 0) {
            sbSmsBody.append(totalEventCountForSms).append(" ");
        }
        sbSmsBody.append(messageConverter.getRuleLocalizedMessage(null, "aggregatedSmsBody"));
    }

    /**
     * Changes each row in place, so the returned list holds the same objects. Each lambda writes
     * only to its own row, which keeps the parallel stream from sharing state.
     */
    private List<IntermediateDataEntity> updateActionStatusProcessStartTimeAndSentTime(List<IntermediateDataEntity> filteredList, ActionStatus actionStatus, Instant processStartTime, Instant messageSentTime) {
        return filteredList.parallelStream()
                .map(row -> {
                    row.setSentTime(messageSentTime);
                    row.setActionStatus(actionStatus.name());
                    row.setProcessStartTime(processStartTime);
                    return row;
                })
                .collect(Collectors.toList());
    }

    /**
     * Saves in slices of ten, so 23 rows go as 0 to 9, 10 to 19 and 20 to 22. A failing slice is
     * logged and skipped, and the later slices are still saved.
     */
    private void saveEntity(final List<IntermediateDataEntity> dataEntityList, ActionStatus actionStatus, Instant processStartTime, Instant messageSentTime) {
        for (int i = 0; i < dataEntityList.size(); i += 10) {
            List<IntermediateDataEntity> batch = new ArrayList<>();
            // Copied into a new list so the batch is not a view of the caller's list.
            batch.addAll(dataEntityList.subList(i, Math.min(i + 10, dataEntityList.size())));

            batch = updateActionStatusProcessStartTimeAndSentTime(batch, actionStatus, processStartTime, messageSentTime);
            try {
                intermediateDataRepository.saveAll(batch);
            } catch (Exception e) {
                if (LOGGER.isErrorEnabled()) {
                    LOGGER.error("RULE-ENGINE::Could not perform Update operation on Table:{}",
                    		"intermediate_data");
                }
            }
        }
    }

    /**
     * Inserts a new record on every call under a fresh random id instead of updating an existing
     * one. When the given sent time is null, the capture time is used in its place, and the hourly
     * partition key always comes from the capture time.
     */
    private void updateLastSentMessage(Instant messageSentTime, Integer frequency) {
        Instant captureTime = Clock.systemUTC().instant().truncatedTo(ChronoUnit.SECONDS);
        LastMessageSentEntity lastMsgSent = new LastMessageSentEntity();
        lastMsgSent.getPrimaryKey().setId(getIdForTable());
        lastMsgSent.setFrequency(frequency);
        lastMsgSent.setSentTime(!ObjectUtils.isEmpty(messageSentTime) ? messageSentTime : captureTime);
        lastMsgSent.getPrimaryKey().setCaptureTime(captureTime);
        lastMsgSent.getPrimaryKey().setPartitionKey(ruleValidator.generateHourlyPartitionKey(captureTime));
        lastMessageSentRepository.save(lastMsgSent);
    }

    /**
     * Random UUID string used as the record id, generated while holding the static lock.
     */
    private String getIdForTable() {
        synchronized (lock) {
            return UUID.randomUUID().toString();
        }
    }

    /**
     * @param fixedThreadPoolSize the fixedThreadPoolSize to set
     */
    public void setFixedThreadPoolSize(int fixedThreadPoolSize) {
        // Only takes effect if called before init builds the pool.
        this.fixedThreadPoolSize = fixedThreadPoolSize;
    }
    
    /**
     * Order matters: the fixed-frequency load replaces frequencyMap, then the dynamic load merges
     * into it, so swapping them would discard the dynamic entries. Executors.newFixedThreadPool
     * rejects a size below one, so such a setting makes startup fail.
     */
    @PostConstruct
    public void init() {
    	executor = Executors.newFixedThreadPool(fixedThreadPoolSize);
    	getLastMessageSentMap();
        getLastMessageSentMapForDynamicFrequency();
    }


    /**
     * Starts every fixed frequency at Optional.empty, then fills in the stored last sent time
     * wherever the last-message table has one.
     */
    private void getLastMessageSentMap() {
        DynamicFrequency fixedFrequency = getMapOfFrequencyValueInMinutes();
        frequencyMap = fixedFrequency.map();
        fixedFrequency.list().forEach(frequency -> {
           LastMessageSentEntity messageSentEntity = lastMessageSentRepository.getLastSentTimeForFrequency(frequency);
            if(!ObjectUtils.isEmpty(messageSentEntity)) {
                frequencyMap.put(frequency, Optional.of(messageSentEntity.getSentTime()));
            }
        });
    }

    private DynamicFrequency getMapOfFrequencyValueInMinutes() {
        ConcurrentHashMap<Integer, Optional<Instant>> map = new ConcurrentHashMap<>();
        List<Integer> listOfFrequencyValueInMinutes = getListOfFrequencyValueInMinutes();

        listOfFrequencyValueInMinutes.forEach(frequency -> map.put(frequency, Optional.empty()));
        return new DynamicFrequency(listOfFrequencyValueInMinutes, map);
    }

    private void getLastMessageSentMapForDynamicFrequency() {
        DynamicFrequency dynamicFrequency = getMapOfDynamicFrequencyValueInMinutes();

        // merge with the fixed frequencies loaded before instead of replacing them
        frequencyMap.putAll(dynamicFrequency.map());
        dynamicFrequency.list().forEach(frequency -> {
            LastMessageSentEntity messageSentEntity = lastMessageSentRepository.getLastSentTimeForFrequency(frequency);
            if(!ObjectUtils.isEmpty(messageSentEntity)) {
                frequencyMap.put(frequency, Optional.of(messageSentEntity.getSentTime()));
            }
        });
    }

    private DynamicFrequency getMapOfDynamicFrequencyValueInMinutes() {
        ConcurrentHashMap<Integer, Optional<Instant>> map = new ConcurrentHashMap<>();
        List<Integer> frequencyValueInMinutes = getListOfDynamicFrequencyValueInMinutes();

        frequencyValueInMinutes.forEach(frequency -> map.put(frequency, Optional.empty()));
        return new DynamicFrequency(frequencyValueInMinutes, map);
    }

    private List<Integer> getListOfDynamicFrequencyValueInMinutes() {
        return ruleRepository.findDynamicFrequencyValuesByEventType();
    }

    /**
     * Skips ids of zero or below and converts seconds to minutes by integer division, so 90
     * seconds gives 1 and 30 seconds gives 0.
     */
    private List<Integer> getListOfFrequencyValueInMinutes() {
        return frequencyRepository.findAll().stream().filter(frequency -> frequency.getId() > 0)
                .map(freqObj -> freqObj.getFrequencyValueInSec() / 60).collect(Collectors.toList());
    }
    
    /**
     * Pairs a list of frequencies with a map that starts each of them at Optional.empty.
     */
    record DynamicFrequency(
    	    List<Integer> list,
    	    ConcurrentHashMap<Integer, Optional<Instant>> map
    	) {}
}
