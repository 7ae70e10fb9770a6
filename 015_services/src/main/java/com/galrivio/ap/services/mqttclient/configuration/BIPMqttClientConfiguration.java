/*
 * Keeps one shared MQTT client connected and applies new MQTT settings. At startup and every 30
 * seconds, when MQTT is enabled and the client is missing or disconnected, it builds a connection
 * configuration from the properties file and asks the MQTT service to connect, then passes itself
 * to the startup component. Saving settings runs in a fixed order: it first proves the new broker
 * works with a throwaway connection, then closes the live client, stores the host address, stamps
 * user and time, persists through the service and reconnects through the status check. Creating
 * and reading the client both happen under LOCK.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import com.galrivio.ap.components.loginmodule.settings.security.IApLoginCustomUserDetailsService;
import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.encryptor.core.RSAStringEncryptor;
import com.galrivio.ap.global.exception.ValidationException;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.ap.services.mqttclient.rest.contract.service.TopicSubscriptionCallBack;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.management.InvalidAttributeValueException;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.validator.routines.UrlValidator;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

@Component
public class BIPMqttClientConfiguration {

	private static final Logger LOG = LoggerFactory.getLogger(BIPMqttClientConfiguration.class);
	
	@Autowired
	IMqttClientBipService mqttClientBipService;

	@Autowired
	TopicSubscriptionCallBack topicSubscriptionCallBack;
	
	@Autowired
	private IApLoginCustomUserDetailsService userDetailsService;

	@Autowired
	private MqttClientProperties properties;

	/**
	 * Resolved on first use; startUp is handed this instance after each reconnection attempt.
	 */
	@Autowired
	@Lazy
	private MqttClientStartup clientStartUp;

	/**
	 * The client other components fetch through getBipMqttClient. It is null until a connection
	 * succeeds, and a failed later attempt leaves the previous, possibly disconnected, value in
	 * place, so the next check tries again.
	 */
	private BipMqttClient bipMqttClient;

	/**
	 * Guards creation and reading of bipMqttClient, so init and the scheduled check cannot both
	 * create a client.
	 */
	private static final Object LOCK = new Object();
	
	@Autowired
    ApplicationContext ctx;

	@PostConstruct
	public void init() {
		// check if Mqtt is enabled
		if (!properties.getIsMqttEnabled()) {
			return;
		}
		// The outer check avoids taking the lock while a connected client exists; the inner check
		// repeats it because another thread may have connected while this one waited.
		if(bipMqttClient == null || bipMqttClient.getClient()== null || !bipMqttClient.getClient().isConnected()) {
			synchronized (LOCK) {
				if(bipMqttClient == null || bipMqttClient.getClient()== null || !bipMqttClient.getClient().isConnected()) {
					createClient();
				}
			}
			// Runs whenever the outer check saw no connected client, even if createClient returned
			// early or its connection attempt failed.
			try {
				clientStartUp.startUp(this);
			} catch (SocketException | UnknownHostException e) {
				LOG.error("Error while MqttClient StartUp {}",e.getMessage());
			}
		}
	}
	
	/**
	 * Spring cron counts seconds first, so this fires at seconds 0 and 30 of every minute.
	 */
	@Scheduled(cron = "0/30 * * * * *")
	public void startClientStatusCheck() {
		// check if Mqtt is enabled
		if (!properties.getIsMqttEnabled()) {
			return;
		}
		if(bipMqttClient == null || bipMqttClient.getClient()== null || !bipMqttClient.getClient().isConnected()) {
			synchronized (LOCK) {
				if(bipMqttClient == null || bipMqttClient.getClient()== null || !bipMqttClient.getClient().isConnected()) {
					createClient();
				}
			}
			try {
				clientStartUp.startUp(this);
			} catch (SocketException | UnknownHostException e) {
				LOG.error("Error while MqttClient StartUp {}",e.getMessage());
			}
		}
	}

	public BipMqttClient getBipMqttClient() {
		// Reading under the same lock that guards assignment in createClient means callers see the
		// newest client.
		synchronized (LOCK) {
			return bipMqttClient;
		}
	}

	private void createClient() {
		String deploymentId = properties.getDeploymentId();
		// With no licence id, no client is built and the field keeps its previous value.
		if(!StringUtils.hasLength(deploymentId)) {
			LOG.error("Unable to obtain the deployment id. Will not create mqtt connections. Please check app license and network connections.");
			return;
		}
		MqttClientConfiguration mqttClientConfiguration = getMqttClientConfiguration();
		try {
			// Any listed failure is only logged, so callers cannot tell from this method whether a
			// connection was made.
			bipMqttClient = mqttClientBipService.createMqttClientConnection(mqttClientConfiguration,topicSubscriptionCallBack);
		} catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException
				| CertificateException | ClientNotFoundException | MqttException | IOException e) {
			if (LOG.isErrorEnabled()) {
				LOG.error("error in mqtt client creation. Error message: {}", e.getMessage(),e);
			}
			if (LOG.isDebugEnabled()) {
				LOG.error("error in mqtt client creation {}",e);
			}
		}
	}

	private MqttClientConfiguration getMqttClientConfiguration() {

		PropertiesConfiguration mqttProperties = properties.getProperties();
		// decrypt password and set clientId

		MqttClientConfiguration mqttClientConfiguration = new MqttClientConfiguration(properties.getQos(), null,
				mqttProperties.getString("TCP_SERVER_URL"), getDeploymentId(), false,
				mqttProperties.getString("MQTT_CLIENT_USER_NAME"),
				new RSADecryptor().rsaDecrypt(mqttProperties.getString("MQTT_CLIENT_PASSWORD")), false, true, null);
		// enable ssl
		new RSAStringEncryptor().rsaEncrypt(getDeploymentId());
		// SSL applies only when the key is present and reads as true. In that case the TCP URL set
		// in the constructor is replaced by SSL_SERVER_URL.
		if (mqttProperties.getString("ENABLE_SSL_CONNECTION") != null && mqttProperties.getBoolean("ENABLE_SSL_CONNECTION")) {
			mqttClientConfiguration.setSsl(true);
			// get broker url
			mqttClientConfiguration.setUrl(mqttProperties.getString("SSL_SERVER_URL"));
		}
		mqttClientConfiguration.setTimeToWait(properties.getTimeToWait());
		return mqttClientConfiguration;
	}

	/**
	 * Validation comes first, so a rejected URL or unreachable broker throws before the live
	 * connection is closed or anything is written. The final status check rebuilds the client from
	 * the stored properties.
	 */
	public void saveMqttClientConfig(BipMqttClientConfigDTO mqttClientConfig)
			throws IOException, ConfigurationException, InvalidAttributeValueException {
		validateMqttConfig(mqttClientConfig);
		closeMqttConnectionIfExists();
		saveHostAddress(mqttClientConfig.getHostAddress());
		updateMqttClientConfig(mqttClientConfig);
		mqttClientBipService.saveMqttClientConfig(mqttClientConfig);
		startClientStatusCheck();
	}

	private void updateMqttClientConfig(BipMqttClientConfigDTO mqttClientConfig) {
		mqttClientConfig.setUpdatedBy(userDetailsService.getLoggedInUserName());
		mqttClientConfig.setUpdatedAt(new Date());
	}

	private void saveHostAddress(String hostAddress)
			throws IOException, ConfigurationException, InvalidAttributeValueException {
		validateUrl(hostAddress);
		PropertiesConfiguration props = properties.getProperties();
		URL url = new URL(hostAddress);
		if (hostAddress != null && (!(url.getHost().equalsIgnoreCase("localhost")
				|| url.getHost().equalsIgnoreCase("127.0.0.1")))) {
			// No REST_API_SERVER_URL stored yet counts as a change of host.
			String previousAddress = props.getString("REST_API_SERVER_URL");
			if(previousAddress == null || !(new URL(previousAddress).getHost().equalsIgnoreCase(url.getHost()))) {
				props.setProperty("SERVER_URL_UPDATED", true);
			}
			props.setProperty("REST_API_SERVER_URL", hostAddress);
			properties.saveProperties(props);
		}
	}

	private void validateUrl(String url) throws InvalidAttributeValueException {
		// The URL is rejected only when both the service check and the Commons validator refuse
		// it; either one accepting it is enough.
		if (!mqttClientBipService.isValidUrl(url) && !UrlValidator.getInstance().isValid(url)) {
			throw new InvalidAttributeValueException("INVALID_URL");
		}
	}

	private void closeMqttConnectionIfExists() {
		// Nothing is closed unless a client exists and reports itself connected. Close errors are
		// logged so saving can continue.
		if (bipMqttClient != null && bipMqttClient.getClient() != null && bipMqttClient.getClient().isConnected()) {
			try {
				mqttClientBipService.closeConnection(bipMqttClient);
				bipMqttClient.getClient().close(true);
			} catch (MqttException | ClientNotFoundException e) {
				LOG.error("Error while closing the connection");
			}
		}
	}

	private void validateMqttConfig(BipMqttClientConfigDTO mqttClientConfig)
			throws ValidationException, InvalidAttributeValueException, MalformedURLException {
		validateUrl(mqttClientConfig.getEnterpriseAddress());
		checkMqttAvailability(mqttClientConfig);
	}

	private void checkMqttAvailability(BipMqttClientConfigDTO mqttClientConfigDto)
			throws InvalidAttributeValueException, MalformedURLException {
		// Starts from the stored settings, such as QoS, wait time and SSL flag, then forces a
		// plain tcp URL on port 1883 at the broker host taken from the DTO.
		MqttClientConfiguration mqttClientConfiguration = getMqttClientConfiguration();
		String brokerHostAddress = mqttClientBipService.extractBrokerHostAddress(mqttClientConfigDto);
		mqttClientConfiguration.setUrl(String.format("tcp://%s:1883", brokerHostAddress));
		// Stored credentials are replaced only when the DTO supplies a user name. The password is
		// replaced only when both user name and password are given.
		if (mqttClientConfigDto.getUserName() != null) {
			mqttClientConfiguration.setUsername(mqttClientConfigDto.getUserName());
			if (mqttClientConfigDto.getPassword() != null) {
				mqttClientConfiguration.setPassword(mqttClientConfigDto.getPassword());
			}
		}
		BipMqttClient mqttClient = null;
		try {
			mqttClient = mqttClientBipService.createMqttClientConnection(mqttClientConfiguration,topicSubscriptionCallBack);
		} catch (UnrecoverableKeyException | KeyManagementException | KeyStoreException | NoSuchAlgorithmException
				| CertificateException | ClientNotFoundException | MqttException | IOException e) {
			String errorMsg = getErrorMessageForError(e);
			LOG.error("{} {}", errorMsg, e.getMessage());
			throw new ValidationException(errorMsg);
		} finally {
			// The test client is always closed. If creation threw, mqttClient stays null and
			// nothing is closed; close failures are logged only and do not change the validation
			// outcome.
			if (mqttClient != null && mqttClient.getClient() != null) {
				try {
					mqttClientBipService.closeConnection(mqttClient);
					mqttClient.getClient().close(true);
				} catch (MqttException | ClientNotFoundException e) {
					LOG.error("Error while closing mqttConnection");
				}
			}
		}
	}

	private String getErrorMessageForError(Exception e) {
		// MqttSecurityException is a subtype of MqttException and is checked first, so rejected
		// credentials get their own code. Every other failure maps to the unavailable code.
		if (e instanceof MqttSecurityException) {
			return "MQTT_CREDENTIALS_NOT_AUTHORIZED";
		} else {
			return "MQTT_NOT_AVAILABLE_AT_REMOTE_OR_BLOCKED";
		}
	}

	public BipMqttClientConfigDTO getMqttClientConfigDTO() {
		return mqttClientBipService.getMqttClientConfigDTO();
	}

	/**
	 * Joins the license id and MAC address, skipping nulls. For example, "L1" and "AABB" give
	 * "L1AABB". Both null give ""; createClient checks the licence id itself.
	 */
	private String getDeploymentId() {
		StringBuilder sb = new StringBuilder();
		String licenseId = properties.getDeploymentId();
		if (licenseId != null) {
			sb.append(licenseId);
		}
		String mac = properties.getMacAddress();
		if (mac != null) {
			sb.append(mac);
		}
		return sb.toString();
	}
	
}
