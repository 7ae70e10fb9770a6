/*
 * Publishes a heartbeat over the shared MQTT client on the cron given by scheduler.hearbeat.timer.
 * Each run fetches the heartbeatMessageData bean from the context and lets productStatus fill it
 * in. It then supplies a deployment id and reachable URLs if needed, stamps the time and sends the
 * message as JSON, using the topic and retain flag from the environment. A run is skipped when
 * there is no client, when the status comes back null, or when no deployment id is known. The
 * static machineIPAddress keeps the last detected address between runs.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.globalformat.core.APDateTimeConvertor;
import com.galrivio.ap.network.NetworkUtil;
import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;
import com.galrivio.ap.services.mqttclient.rest.contract.service.IProductStatus;
import com.galrivio.ap.services.mqttclient.service.IHeartBeatPublishDataService;
import com.galrivio.bip.components.mqtt.client.exception.ClientNotFoundException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyMessegeException;
import com.galrivio.bip.components.mqtt.client.exception.EmptyTopicException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.time.LocalDateTime;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
public class HeartBeatScheduler {

	private static final Logger LOG = LoggerFactory.getLogger(HeartBeatScheduler.class);

	@Autowired
	private Environment env;

	@Autowired
	IHeartBeatPublishDataService heartBeatPublishDataService;

	@Autowired
	private ApplicationContext ctx;

	@Autowired
	private MqttClientProperties properties;
	
	@Autowired
	private BIPMqttClientConfiguration clientConfig;
	
	@Autowired(required = false)
	private KeyStore keyStore;
	
	@Autowired
	@Lazy
	private IProductStatus productStatus;

	private ObjectMapper objectMapper = new ObjectMapper();

	/**
	 * Static, so it is shared by all instances and outlives each run. It is written only when a
	 * non-loopback IPv4 address was found.
	 */
	private static String machineIPAddress = null;

	@Scheduled(cron = "${scheduler.hearbeat.timer}")
	public void publishHeartBeat() throws IOException, EmptyMessegeException, ClientNotFoundException,
			EmptyTopicException, MqttException {

		// The client is fetched again at publish time, so a reconnection between these calls is
		// picked up.
		if (clientConfig.getBipMqttClient() == null) {
			LOG.debug("MqttClient is null. Cannot publish heartbeat.");
			return;
		}
		HeartBeatMessageData heartBeatMessageData = getHeartBeat();
		if (heartBeatMessageData != null) {
			if (!validateMessage(heartBeatMessageData)) {
				return;
			}
			heartBeatMessageData.setHeartBeatTime(APDateTimeConvertor.convertToMillis(LocalDateTime.now()));
			// Boolean.valueOf on a missing IS_RETAIN_FLAG gives false, so the message is then sent
			// without the retain flag.
			heartBeatPublishDataService.publish(objectMapper.writeValueAsString(heartBeatMessageData),
					clientConfig.getBipMqttClient(), properties.getQos(), env.getProperty("HEART_BEAT_TOPIC"),Boolean.valueOf(env.getProperty("IS_RETAIN_FLAG")));
		}

	}

	private HeartBeatMessageData getHeartBeat() {
		HeartBeatMessageData heartBeatMessageData = (HeartBeatMessageData) ctx.getBean("heartBeatMessageData");
		return productStatus.getStatusInfo(heartBeatMessageData);
	}

	private boolean validateMessage(HeartBeatMessageData heartBeatMessageData)
			throws SocketException, UnknownHostException, MalformedURLException {
		// A deployment id already set by productStatus is kept; otherwise the licence-based id
		// from properties is used if present.
		if (heartBeatMessageData.getDeploymentId() == null) {
			if (properties.getDeploymentId() == null) {
				LOG.error(
						"Unable to obtain license info or deployment id info. Cannot publish heartbeat, will retry at next interval.");
				return false;
			}
			heartBeatMessageData.setDeploymentId(properties.getDeploymentId());
		}

		PropertiesConfiguration props = properties.getProperties();
		String hostAddress = props.getString("REST_API_SERVER_URL");
		if (hostAddress != null) {
			URL hostUrl = new URL(hostAddress);
			String hostIp = hostUrl.getHost();
			if (!(hostIp.equalsIgnoreCase("localhost") || hostIp.equalsIgnoreCase("127.0.0.1"))) {
				heartBeatMessageData.setHttpsUrl(hostAddress);
				heartBeatMessageData.setHttpUrl(hostAddress);
			}
		} else {
			String hostIp = null;
			// With no non-loopback address, the local host address is used, but machineIPAddress
			// is not updated in that branch.
			Inet4Address domainAddress = (Inet4Address) NetworkUtil.getFirstNonLoopBackAddress();
			if (domainAddress == null) {
				LOG.info("Machine not connected to network, so set as localhost");
				domainAddress = (Inet4Address) Inet4Address.getLocalHost();
				hostIp = domainAddress.getHostAddress();
				setHeartBeatUrl(heartBeatMessageData, hostIp);
			} else {
				hostIp = domainAddress.getHostAddress();
				LOG.debug("HeartBeatAddress: {}", hostIp);
				// Recorded only after setHeartBeatUrl has compared it with the address seen before.
				setHeartBeatUrl(heartBeatMessageData, hostIp);
				machineIPAddress = hostIp;
			}
		}
		return true;
	}

	private void setHeartBeatUrl(HeartBeatMessageData heartBeatMessageData, String hostIp) {
		// URLs are rebuilt only on the first detection or when the address changed. Otherwise the
		// message keeps whatever productStatus supplied.
		if (machineIPAddress == null
				|| (machineIPAddress != null && hostIp != null && !machineIPAddress.equalsIgnoreCase(hostIp))) {
			if (hostIp != null) {
				heartBeatMessageData.setHttpUrl("http://" + hostIp + ":" + env.getProperty("http.server.port"));
				if (env.getProperty("https.server.port") != null
						&& !env.getProperty("https.server.port").trim().isEmpty()) {
					heartBeatMessageData
							.setHttpsUrl("https://" + hostIp + ":" + env.getProperty("https.server.port"));
					// parseBoolean returns false for a missing http.enabled, so an absent setting
					// counts as disabled. With a KeyStore bean present, the http URL then points
					// at https too.
					boolean isHttpEnabled = Boolean.parseBoolean(env.getProperty("http.enabled"));
					if (Boolean.FALSE.equals(isHttpEnabled) && keyStore!= null) {
						heartBeatMessageData.setHttpUrl(heartBeatMessageData.getHttpsUrl());
					}

				}
			} else {
				LOG.warn("Unable to obtain host information. Will retry at next interval");
			}
		}
	}

}
