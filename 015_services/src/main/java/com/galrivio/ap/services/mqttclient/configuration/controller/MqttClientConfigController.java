/*
 * REST endpoints under /api/v1/mqtt/config that read and save the MQTT client configuration
 * together with its location data. GET builds the client configuration DTO and passes it to the
 * location service, which returns the combined DTO. POST saves the client configuration first and
 * then the location and facility group, answering with a localized success message. The class's
 * own exception handler turns the two listed validation exceptions from these calls into 400
 * responses.
 */
package com.galrivio.ap.services.mqttclient.configuration.controller;

import static com.galrivio.ap.services.mqttclient.constants.MqttClientConstants.MQTT_CONFIGURATION_SAVED_SUCCESS;

import com.galrivio.ap.global.exception.ValidationException;
import com.galrivio.ap.services.loginmodule.controller.service.ILocalizedMessageConverter;
import com.galrivio.ap.services.mqttclient.configuration.BIPMqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.configuration.ManageNewHeartBeatLocationService;
import com.galrivio.ap.services.mqttclient.dto.BipMqttClientConfigDTO;
import com.galrivio.ap.services.mqttclient.dto.MqttClientConfigAndLocationDTO;
import com.galrivio.ap.services.settings.dto.ResponseDTO;

import io.swagger.annotations.Api;

import java.io.IOException;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Mqtt Client")
@RestController
@RequestMapping("/api/v1/mqtt/config")
public class MqttClientConfigController {

    @Autowired
    private BIPMqttClientConfiguration mqttClientConfiguration;
    
    @Autowired
    private ILocalizedMessageConverter messageConverter;
    
    @Autowired
    private ManageNewHeartBeatLocationService manageLocationInfo;

    @GetMapping
    public ResponseEntity<MqttClientConfigAndLocationDTO> getMqttClientConfig() {
        // The location service builds the response from this DTO, so client settings and location
        // come back in one body.
        BipMqttClientConfigDTO configDto = this.mqttClientConfiguration.getMqttClientConfigDTO();
        MqttClientConfigAndLocationDTO mqttClientConfig = this.manageLocationInfo.getMqttClientConfigAndLocationDTO(configDto);
        return new ResponseEntity<>(mqttClientConfig, HttpStatus.OK);
    }
    
    /**
     * The Authorization header is required by Spring's default, so a request without it is refused
     * before this body runs. The locale parameter is optional and may reach the message converter
     * as null.
     */
    @PostMapping
    public ResponseEntity<ResponseDTO> saveMqttClientConfig(
    		@RequestHeader("Authorization") String authorization,
    		@RequestBody MqttClientConfigAndLocationDTO mqttClientConfigDto,
    		@RequestParam(name = "locale", required = false) String locale)
            throws InvalidAttributeValueException, IOException, ConfigurationException {
        // Runs before the location update, so if the configuration is refused here, location and
        // facility group stay unchanged.
        this.mqttClientConfiguration.saveMqttClientConfig(mqttClientConfigDto);
        this.manageLocationInfo.updateLocationAndFacilityGroup(mqttClientConfigDto);
        String localizedMessage = messageConverter.getLocalizedMessage(locale, MQTT_CONFIGURATION_SAVED_SUCCESS, "");
        ResponseDTO response = new ResponseDTO();
        // The status code goes into the body as the string "200" as well as being the HTTP status.
        response.setCode(Integer.toString(HttpStatus.OK.value()));
        response.setMessage(localizedMessage);
        return new ResponseEntity<>(response, HttpStatus.OK);
    }

    /**
     * A refused configuration (bad URL, broker not reachable or not authorized) answers 400 with
     * the localized reason.
     */
    @ExceptionHandler({ InvalidAttributeValueException.class, ValidationException.class })
    public ResponseEntity<ResponseDTO> refuseMqttClientConfig(Exception e, HttpServletRequest request) {
        ResponseDTO response = new ResponseDTO();
        response.setCode(Integer.toString(HttpStatus.BAD_REQUEST.value()));
        response.setMessage(messageConverter.getLocalizedMessage(request.getParameter("locale"), e.getMessage(), ""));
        return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
    }
}
