/*
 * Reads and writes the location and facility group entries of product.properties in the
 * lda-properties folder under the working directory. It also merges them with MQTT settings into
 * one combined DTO. Updates treat country, state and city as one unit and write the file only when
 * a field was set, logging and rethrowing read or write errors. Reads copy the MQTT fields and use
 * built-in defaults for location values that are missing.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.ap.services.mqttclient.dto.MqttClientConfigAndLocationDTO;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ManageNewHeartBeatLocationService {
	
	private static final Logger LOG = LoggerFactory.getLogger(ManageNewHeartBeatLocationService.class);
	
	private static final String PROPERTIES_FOLDER = "lda-properties";
	private static final String PRODUCT_PROPERTIES = PROPERTIES_FOLDER + File.separator + "product.properties";
	private static final String COUNTRY_NAME = "COUNTRY_NAME";
	private static final String DEFAULT_COUNTRY_NAME = "USA";
	private static final String STATE_NAME = "STATE_NAME";
	private static final String DEFAULT_STATE_NAME = "Georgia";
	private static final String CITY_NAME = "CITY_NAME";
	private static final String DEFAULT_CITY_NAME = "Atlanta";
	private static final String  FACILITY_GROUP_NAME =  "FACILITY_GROUP_NAME";
	private static final String DEFAULT_FACILITY_GROUP_NAME = "Example Facility";
	
	public void updateLocationAndFacilityGroup(MqttClientConfigAndLocationDTO mqttClientConfigDto)
			throws ConfigurationException, IOException {
		if (mqttClientConfigDto != null) {
			// Both this path and PRODUCT_PROPERTIES used for reads are relative, so they resolve
			// against the process working directory.
			String configFile = "." + "/" + PRODUCT_PROPERTIES;
			try {
				PropertiesConfiguration props = null;
				// Location is written all or nothing: if any of the three names is null or empty,
				// none of them changes.
				if (mqttClientConfigDto.getCountryName() != null && !mqttClientConfigDto.getCountryName().isEmpty()
						&& mqttClientConfigDto.getStateName() != null
						&& !mqttClientConfigDto.getStateName().isEmpty()
						&& mqttClientConfigDto.getCityName() != null
						&& !mqttClientConfigDto.getCityName().isEmpty()) {
					props = APFileUtils.readProperties(configFile);
					props.setProperty(COUNTRY_NAME, mqttClientConfigDto.getCountryName());
					props.setProperty(STATE_NAME, mqttClientConfigDto.getStateName());
					props.setProperty(CITY_NAME, mqttClientConfigDto.getCityName());
				}
				
				// A non-null list is stored comma-joined, so ["A","B"] becomes "A,B" and an empty
				// list stores "". The file is read at most once per call.
				if (mqttClientConfigDto.getFacilityGroupName() != null) {
					if(props == null) {
						props = APFileUtils.readProperties(configFile);
					}
					props.setProperty(FACILITY_GROUP_NAME, String.join(",", mqttClientConfigDto.getFacilityGroupName()));
				}
				// When neither block applied, the file is not rewritten.
				if(props!= null) {
					APFileUtils.writeProperties(props, configFile);
				}
			} catch (ConfigurationException | IOException ex) {
				// Both failure types are logged and rethrown unchanged to the caller.
				LOG.error("Exception when we try to update properties:{}" , ex.getMessage());
				throw ex;
			}
		}
	}
	
	public MqttClientConfigAndLocationDTO getMqttClientConfigAndLocationDTO(BipMqttClientConfigDTO configDto) {
		MqttClientConfigAndLocationDTO mqttAndlocationInfo = new MqttClientConfigAndLocationDTO();
		// Copy all MQTT values from the given config DTO.
		mqttAndlocationInfo.setEnable(configDto.isEnable());
		mqttAndlocationInfo.setEnterpriseAddress(configDto.getEnterpriseAddress());
		mqttAndlocationInfo.setQos(configDto.getQos());
		mqttAndlocationInfo.setUserName(configDto.getUserName());
		mqttAndlocationInfo.setPassword(configDto.getPassword());
		mqttAndlocationInfo.setHostAddress(configDto.getHostAddress());
		mqttAndlocationInfo.setIsHostAddressUpdated(configDto.getIsHostAddressUpdated());
		mqttAndlocationInfo.setBrokerUrlSetToCheck(configDto.getBrokerUrlSetToCheck());
		mqttAndlocationInfo.setEnableSSLConnection(configDto.isEnableSSLConnection());
		mqttAndlocationInfo.setAutoReconnect(configDto.isAutoReconnect());
		mqttAndlocationInfo.setUpdatedBy(configDto.getUpdatedBy());
		mqttAndlocationInfo.setUpdatedAt(configDto.getUpdatedAt());
		
		// Get all location and Facility group name from product properties file.
		String countryName = getPropertyInFile(PRODUCT_PROPERTIES, COUNTRY_NAME);
		if(countryName != null && !countryName.isEmpty()) {
			mqttAndlocationInfo.setCountryName(countryName);
		} else {
			mqttAndlocationInfo.setCountryName(DEFAULT_COUNTRY_NAME);
		}
		
		String stateName = getPropertyInFile(PRODUCT_PROPERTIES, STATE_NAME);
		if(stateName != null && !stateName.isEmpty()) {
			mqttAndlocationInfo.setStateName(stateName);
		}else {
			mqttAndlocationInfo.setStateName(DEFAULT_STATE_NAME);
		}
		
		String cityName = getPropertyInFile(PRODUCT_PROPERTIES, CITY_NAME);
		if(cityName != null && !cityName.isEmpty()) {
			mqttAndlocationInfo.setCityName(cityName);
		}else {
			mqttAndlocationInfo.setCityName(DEFAULT_CITY_NAME);
		}
		
		String facilityGroupName = getPropertyInFile(PRODUCT_PROPERTIES, FACILITY_GROUP_NAME);
		// Unlike the other three fields, only null falls back. A stored "" splits into a
		// one-element list holding an empty string, and "A,B" gives ["A","B"].
		if(facilityGroupName != null) {
			// Arrays.asList returns a fixed-size list, so adding or removing elements later
			// throws.
			List<String> facilityGroupList = Arrays.asList(facilityGroupName.split(","));
			mqttAndlocationInfo.setFacilityGroupName(facilityGroupList);
		} else {
			 List<String> facilityGroupList = Arrays.asList(DEFAULT_FACILITY_GROUP_NAME.split(","));
			 mqttAndlocationInfo.setFacilityGroupName(facilityGroupList);
		}
		return mqttAndlocationInfo;
	}
	
	/**
	 * Read failures become null, which the caller treats like a missing key and answers with a
	 * default.
	 */
	private String getPropertyInFile(String fileName, String key) {

		String value = null;
		try {
			value = APFileUtils.readPropertyFromFile(fileName, key);
		} catch (IOException | IllegalArgumentException ex) {

			if (LOG.isErrorEnabled()) {
				LOG.error("Cannot read the property file due to exception: {} ", ex.getMessage());
			}
		}
		return value;
	}

}
