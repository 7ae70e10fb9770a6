/*
 * Receives MQTT messages and dispatches them by topic. Messages on MQTT/REQUEST are handed to
 * IMQTTRequestResponseService on a shared thread pool. Messages on MQTT/RESPONSE are decompressed
 * if needed, then either written out as a CSV file or stored in a static map keyed by response id.
 * Heartbeat messages are kept per deployment in a second static map. Both maps are exposed through
 * static getters for other code to read. For STREAM responses, a body of one line containing
 * "Exception" is stored as an error, and any other list of lines is written to a file in a
 * directory named after the response id.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.service;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.services.mqttclient.configuration.BipServicesMqttClientCallback;
import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;
import com.galrivio.ap.services.mqttclient.dto.ProductDataStatus;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttResponseDTO;
import com.galrivio.ap.zip.ObjectZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class TopicSubscriptionCallBack extends BipServicesMqttClientCallback {

	/**
	 * Each deployment that answers a request publishes with the same response id, so this list
	 * grows by one entry per answer.
	 */
	private static final Map<String, List<BIPServicesMqttResponseDTO>> MQTT_REQUEST_RESPONSE_MAP = new ConcurrentHashMap<>();
	/**
	 * Holds one heartbeat per deployment id, chosen by the rule in manageHeartBeatMap.
	 */
	private static final Map<String, HeartBeatMessageData> FACILITY_HEARTBEAT_MAP = new ConcurrentHashMap<>();
	private static final Logger LOG = LoggerFactory.getLogger(TopicSubscriptionCallBack.class);

	@Autowired
	IMQTTRequestResponseService mqttRequestResponseService;

	@Autowired
	private Environment env;

	@Autowired
	@Qualifier("platformTaskExecutor")
	private ThreadPoolTaskExecutor executor;
	
	private ObjectZipUtils objectZipUtils = new ObjectZipUtils();
	
	@Override
	public void connectionLost(Throwable throwable) {
		LOG.info("connection lost");
	}

	/**
	 * Held across the capacity check and the submit, so that two callers cannot both see the last
	 * free queue slot and then both submit.
	 */
	private static final Object LOCK = new Object();

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {

		if (StringUtils.isEmpty(topic)) {
			LOG.error("Empty topic received.");
			return;
		}
		try {
			if (topic.equals("MQTT/REQUEST")) {
				handleRequestTopic(message);
				
			} else if (topic.equals("MQTT/RESPONSE") && message != null) {
				handleResponseTopic(message);
			} else if (topic.equals(env.getProperty("HEART_BEAT_TOPIC")) || (topic.equals("MQTT/NEWHEARTBEAT") && message != null)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Time:\t {}  Topic:\t {}  Message:\t {}  QoS:\t {} ",
							System.currentTimeMillis(), topic, new String(message.getPayload()),
							message.getQos());
				}
				addHeartBeatToMap(message);
			} else {
				LOG.error("Unknown message topic received. Topic: {}", topic);
			}
		} catch (Exception e) {
			// Every exception is caught here, so none propagates out of messageArrived to the Paho
			// client.
			LOG.error("error in topic subscription {}", e);
		}
	}
	
	private void handleRequestTopic(MqttMessage message) {
		try {
			synchronized (LOCK) {
				// Submits only while the queue has room; otherwise the message is logged and
				// dropped instead of being rejected by the executor.
				if (executor.getThreadPoolExecutor().getQueue().remainingCapacity() > 0) {
					executor.execute(() -> {
						try {
							mqttRequestResponseService.handleMqttRequestResponse(message);
						} catch (Exception e1) {
							LOG.error(e1.getMessage());
							LOG.trace(e1.getMessage(), e1);
						}
					});
				} else {
					LOG.error("Thread Pool Queue is full, dropping message. Message: {}", message);
				}
			}
		} catch (Exception e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("Error occurred while processing mqtt message. Error message: {}", e.getMessage());
				LOG.debug(e.getMessage(), e);
			}
		}
	}
	
	// HANDLES RESPONSES RECEIVED ON THE RESPONSE TOPIC
	
	private void handleResponseTopic(MqttMessage message) throws IOException {
		
		// Creates a fresh default mapper for each response message.
		ObjectMapper objectMapper = new ObjectMapper();
		
		BIPServicesMqttResponseDTO responseDTO = objectMapper.readValue(message.getPayload(),
				BIPServicesMqttResponseDTO.class);
		if (Boolean.TRUE.equals(responseDTO.getIsResponseBodyCompressed())) {
			LOG.info("Decompressing response received from faciltyId {}, for requested URI: {}",
					responseDTO.getDeploymentId(), responseDTO.getRequestEndPoint());
			// The decompressed data replaces the body, so the handling below is the same for
			// compressed and uncompressed responses.
			responseDTO.setResponseBody(this.objectZipUtils.decompressDataV2(responseDTO.getCompressedResponse()));
		}

		// A response without a body is neither stored nor written, so a request whose REST call
		// gave null produces no entry.
		if (responseDTO != null && responseDTO.getResponseBody() != null) {
			if ("STREAM".equals(responseDTO.getRequestContentType())) {
				if (isResponseException((List<String>) responseDTO.getResponseBody())) {
					// For an error, the request directory is still created before the error
					// response goes into the map.
					File dir = requestDirectory(responseDTO.getResponseId());
					if (!dir.exists()) {
						dir.mkdirs();
					}
					LOG.error("Error occur from facility {}", responseDTO.getResponseBody());
					addToMqttRequestResponseMap(responseDTO);
				} else {
					exportFiles(responseDTO.getResponseId(), responseDTO.getDeploymentId(),
							responseDTO.getServerName(), (List<String>) responseDTO.getResponseBody());
				}
			} else {
				addToMqttRequestResponseMap(responseDTO);
			}
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
		LOG.debug("delivery complete");
	}

	// STORES HEART BEAT MESSAGES PER DEPLOYMENT
	private void addHeartBeatToMap(MqttMessage message) {
		try {
			// Unknown JSON properties are ignored, and the payload is read as ProductDataStatus,
			// the concrete type that manageHeartBeatMap casts to.
			ObjectMapper objectMapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
					false);
			HeartBeatMessageData heartBeatMessageData = objectMapper.readValue(new String(message.getPayload()),
					ProductDataStatus.class);
			heartBeatMessageData.setAcquiredTime(Instant.now().toEpochMilli());	
			
			// Heartbeats without a deployment id are dropped.
			if (heartBeatMessageData.getDeploymentId() != null) {
				manageHeartBeatMap(heartBeatMessageData);
			}
		} catch (Exception e) {
			LOG.error("error while adding heart beat message to facility Map {}", e);
		}
	}
	
	/**
	 * A stored heartbeat that has a data node is replaced only by one that also has a data node; a
	 * stored one without a data node is always replaced, and an unknown id is always added.
	 */
	private void manageHeartBeatMap(HeartBeatMessageData heartBeatMessageData) {
		String deploymentId = heartBeatMessageData.getDeploymentId();
		ProductDataStatus heartBeatProductData = (ProductDataStatus) heartBeatMessageData;
		if (!getFacilityHeartbeatMap().isEmpty() && getFacilityHeartbeatMap().containsKey(deploymentId)) {
			ProductDataStatus productMapData = (ProductDataStatus) getFacilityHeartbeatMap().get(deploymentId);
			if (heartBeatProductData.getDataNode() != null)
				getFacilityHeartbeatMap().put(deploymentId, heartBeatProductData);
			else if (productMapData.getDataNode() == null) {
				getFacilityHeartbeatMap().put(deploymentId, heartBeatProductData);
			}
		} else {
			getFacilityHeartbeatMap().put(deploymentId, heartBeatProductData);
		}
	}
	

	// CREATING OBJECT DATA CSV FILE IN THE REQUEST DIRECTORY
	private void exportFiles(String requestId, String deploymentId, String serverName, List<String> csvData) throws IOException {
	
		Path csvFile;
		try {
			LOG.debug("start time to create file for facilty id {} and request ID {} ", deploymentId, requestId);
			if (csvData == null) {
				LOG.warn("csv data is null");
				return;
			}
			LOG.info("csv data {}", csvData.size());
			File dir = requestDirectory(requestId);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			// Spaces become underscores, and anything other than letters, digits, "-" and "_" is
			// removed, so "North Site #2" gives "North_Site_2"; without a server name, the
			// deployment id is used.
			String fileNameSuffix = StringUtils.isEmpty(serverName) ? deploymentId
					: String.join("_", serverName.split(" ")).replaceAll("[^a-zA-Z0-9-_]", "");
			csvFile = Paths.get(dir.getPath(), "ObjectData-" + fileNameSuffix + ".csv");
			// When two deployments share a server name, the second file gets the deployment id in
			// brackets, as in ObjectData-North_Site(D2).csv.
			if (Files.exists(csvFile)) {
				fileNameSuffix = fileNameSuffix +"("+deploymentId+")";
				csvFile = Paths.get(dir.getPath(), "ObjectData-" + fileNameSuffix + ".csv");
			}
			// Throws if the file already exists; the exception is caught and logged below, and
			// nothing is written.
			Files.createFile(csvFile);
			try (PrintWriter writer = new PrintWriter(Files.newOutputStream(csvFile))) {
				for (int i = 0; i < csvData.size(); i++) {
					writer.write(csvData.get(i));
					// Each line, the last one included, ends with "\n".
					writer.write("\n");
				}
			}
		} catch (Exception e) {
			LOG.error("error while creating seach dowload file {}",e.getMessage());
			LOG.trace(e.getMessage(), e);
		}
		LOG.debug("end time to create file for facilty id {} and request ID {} ", deploymentId, requestId);
	}

	public static Map<String, List<BIPServicesMqttResponseDTO>> getMqttRequestResponseMap() {
		return MQTT_REQUEST_RESPONSE_MAP;
	}

	public static Map<String, HeartBeatMessageData> getFacilityHeartbeatMap() {
		return FACILITY_HEARTBEAT_MAP;
	}

	/**
	 * Appends to the existing list for the response id, or starts a new one; the list is put back
	 * into the map in either case.
	 */
	private static void addToMqttRequestResponseMap(BIPServicesMqttResponseDTO responseDTO) {
		List<BIPServicesMqttResponseDTO> bipServicesMqttResponseDTOList = getMqttRequestResponseMap()
				.get(responseDTO.getResponseId());

		if (bipServicesMqttResponseDTOList != null) {
			bipServicesMqttResponseDTOList.add(responseDTO);
		} else {
			bipServicesMqttResponseDTOList = new ArrayList<>();
			bipServicesMqttResponseDTOList.add(responseDTO);
		}
		getMqttRequestResponseMap().put(responseDTO.getResponseId(), bipServicesMqttResponseDTOList);
	}
	
	/**
	 * Rejects ids that normalize outside the working directory, such as "../x", by throwing
	 * IOException; otherwise it returns the id as a File relative to the working directory.
	 */
	private static File requestDirectory(String requestId) throws IOException {
		Path base = Paths.get("").toAbsolutePath().normalize();
		Path dir = base.resolve(requestId).normalize();
		if (!dir.startsWith(base)) {
			throw new IOException("Invalid request id: " + requestId);
		}
		return new File(requestId);
	}

	/**
	 * True only for a list of exactly one line that contains "Exception"; an empty list, or two
	 * lines, gives false.
	 */
	private static boolean isResponseException(List<String> responseBody) {
		if (responseBody.size() == 1) {
			for (String responseString : responseBody) {
				if (responseString.contains("Exception")) {
					return true;
				}
			}
		}
		return false;

	}

}
