/*
 * Runs the web services and checks the MQTT client configuration. With no deployment id the client
 * stays off, and GET and POST at /api/v1/mqtt/config read, validate and save
 * mqttClientConfig.properties in a temporary copy of the config folder. Both REST helpers get a
 * fresh admin token on each call through the password grant. The settings reader and the heartbeat
 * scheduler are built outside Spring, with their fields set by reflection.
 */
package com.galrivio.ap.services.mqttclient.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.galrivio.ap.decryptor.rsa.RSADecryptor;
import com.galrivio.ap.fileutils.APFileUtils;
import com.galrivio.ap.network.NetworkUtil;
import com.galrivio.ap.services.mqttclient.dto.HeartBeatMessageData;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.util.FileSystemUtils;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

/**
 * The started web services with the refusing licence: the MQTT client stays off, and the
 * configuration is read and saved at /api/v1/mqtt/config against Mosquitto on 127.0.0.1:1883. The
 * configuration files are copied to a temporary folder, since saving rewrites them. The settings
 * reader and the heartbeat's addresses are also called on their own.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@ExtendWith(OutputCaptureExtension.class)
class MqttClientConfigJobsTest {

    /**
     * Static because the static property hook sets it; the context is built once for the class, so
     * the tests share this one copy and see files saved by each other.
     */
    private static Path configDir;

    @Autowired
    private TestRestTemplate rest;

    @Autowired
    private BIPMqttClientConfiguration clientConfiguration;

    @DynamicPropertySource
    static void configDir(DynamicPropertyRegistry registry) throws Exception {
        // Copies the project's config folder, so saves rewrite the copy and not the files under
        // config.
        configDir = Files.createTempDirectory("mqtt-config");
        FileSystemUtils.copyRecursively(Path.of("config"), configDir);
        registry.add("config.dir", configDir::toString);
    }

    @Test
    void clientStaysOffWithoutLicenceIdAndTheLogSaysWhy(CapturedOutput output) {
        // Without a deployment id the client is not created, and the captured log must give the
        // reason.
        clientConfiguration.startClientStatusCheck();
        assertNull(clientConfiguration.getBipMqttClient());
        assertTrue(output.getAll().contains("Unable to obtain the deployment id. Will not create mqtt connections."));
    }

    @Test
    void getReturnsTheStoredConfigurationAndLocation() throws Exception {
        ResponseEntity<Map> response = rest.exchange("/api/v1/mqtt/config", HttpMethod.GET,
                new HttpEntity<>(authorized()), Map.class);
        assertEquals(HttpStatus.OK, response.getStatusCode());
        assertEquals(true, response.getBody().get("enable"));
        // Compared with the file instead of a literal, because a post test may already have saved
        // a different address in the shared copy.
        assertEquals(storedSettings().getString("ENTERPRISE_ADDRESS"), response.getBody().get("enterpriseAddress"));
        assertEquals(List.of("tcp://127.0.0.1:1883", "ssl://127.0.0.1:8883"), response.getBody().get("brokerUrlSetToCheck"));
        // The stored password is not sent back.
        assertNull(response.getBody().get("password"));
        assertEquals("USA", response.getBody().get("countryName"));
        assertEquals(List.of("Example Facility"), response.getBody().get("facilityGroupName"));
    }

    @Test
    void postSavesAReachableConfigurationAndRefusesBadUrlOrUnreachableBroker() throws Exception {
        // A value that is not a URL is refused with 400 and the invalid URL message.
        ResponseEntity<Map> bad = post("{\"enable\":true,\"enterpriseAddress\":\"not a url\","
                + "\"hostAddress\":\"http://127.0.0.1:8080\"}");
        assertEquals(HttpStatus.BAD_REQUEST, bad.getStatusCode());
        assertEquals("The URL is not valid.", bad.getBody().get("message"));

        ResponseEntity<Map> unreachable = post("{\"enable\":true,\"enterpriseAddress\":\"https://127.0.0.2:8443\","
                + "\"hostAddress\":\"http://127.0.0.1:8080\"}");
        assertEquals(HttpStatus.BAD_REQUEST, unreachable.getStatusCode());
        assertEquals("The MQTT broker cannot be reached at that address, or is blocked.",
                unreachable.getBody().get("message"));

        // An empty userName and a plain password; the password is stored encrypted and read back
        // below through RSADecryptor.
        ResponseEntity<Map> saved = post("{\"enable\":true,\"enterpriseAddress\":\"https://127.0.0.1:9443/enterprise\","
                + "\"hostAddress\":\"http://127.0.0.1:8080\",\"userName\":\"\",\"password\":\"s3cret\",\"autoReconnect\":true}");
        assertEquals(HttpStatus.OK, saved.getStatusCode());
        assertEquals(Map.of("code", "200", "message", "MQTT client configuration saved."), saved.getBody());

        PropertiesConfiguration file = storedSettings();
        assertEquals("https://127.0.0.1:9443/enterprise", file.getString("ENTERPRISE_ADDRESS"));
        // The TCP broker URL stays at the local Mosquitto address.
        assertEquals("tcp://127.0.0.1:1883", file.getString("TCP_SERVER_URL"));
        assertEquals("true", file.getString("MQTT_CLIENT_AUTO_RECONNECT"));
        // Records the user whose token made the request, here admin from authorized().
        assertEquals("admin", file.getString("MQTT_SETTINGS_UPDATED_BY"));
        assertEquals("s3cret", new RSADecryptor().rsaDecrypt(file.getString("MQTT_CLIENT_PASSWORD")));
    }

    @Test
    void firstSaveOfANonLoopbackHostStoresItAsAChangedHost() throws Exception {
        Path file = configDir.resolve("mqttClientConfig.properties");
        // Drops every REST_API_SERVER_URL line so that the save below is the first to store a
        // host.
        Files.write(file, Files.readAllLines(file).stream().filter(line -> !line.startsWith("REST_API_SERVER_URL"))
                .collect(Collectors.toList()));
        ResponseEntity<Map> saved = post("{\"enable\":true,\"enterpriseAddress\":\"https://127.0.0.1:8443\","
                + "\"hostAddress\":\"http://192.0.2.10:8080\"}");
        assertEquals(HttpStatus.OK, saved.getStatusCode());
        assertEquals("http://192.0.2.10:8080", storedSettings().getString("REST_API_SERVER_URL"));
        assertEquals("true", storedSettings().getString("SERVER_URL_UPDATED"));
    }

    @Test
    void missingSettingsFileReadsAsSwitchedOff(@TempDir Path empty) {
        // Built outside Spring with env pointing config.dir at an empty folder, so no settings
        // file is found and each flag reads false.
        MqttClientProperties properties = new MqttClientProperties();
        ReflectionTestUtils.setField(properties, "env", new MockEnvironment().withProperty("config.dir", empty.toString()));
        assertFalse(properties.getIsMqttEnabled());
        assertFalse(properties.getIsMqttApisSecured());
        assertFalse(properties.getIsAutoReconnect());
    }

    @Test
    void heartbeatWithoutStoredServerUrlCarriesTheMachineAddress() throws Exception {
        // Skips the test on a machine that has no non-loopback address.
        InetAddress address = NetworkUtil.getFirstNonLoopBackAddress();
        assumeTrue(address != null);
        MqttClientProperties properties = mock(MqttClientProperties.class);
        when(properties.getDeploymentId()).thenReturn("D1");
        // An empty configuration holds no REST_API_SERVER_URL, so the scheduler has to use the
        // machine address.
        when(properties.getProperties()).thenReturn(new PropertiesConfiguration());
        HeartBeatScheduler scheduler = new HeartBeatScheduler();
        ReflectionTestUtils.setField(scheduler, "properties", properties);
        ReflectionTestUtils.setField(scheduler, "env", new MockEnvironment().withProperty("http.server.port", "8080"));
        // The cached address is a static field, so it is cleared to make validateMessage look it
        // up again instead of reusing a value from an earlier test.
        ReflectionTestUtils.setField(HeartBeatScheduler.class, "machineIPAddress", null);
        HeartBeatMessageData heartBeat = new HeartBeatMessageData();
        assertEquals(true, ReflectionTestUtils.invokeMethod(scheduler, "validateMessage", heartBeat));
        assertEquals("http://" + address.getHostAddress() + ":8080", heartBeat.getHttpUrl());
    }

    private static PropertiesConfiguration storedSettings() throws Exception {
        // Read anew on each call, so the asserts see what the last save wrote.
        return APFileUtils.readProperties(configDir.resolve("mqttClientConfig.properties").toString());
    }

    /**
     * locale=en_US fixes the language of the messages the asserts compare.
     */
    private ResponseEntity<Map> post(String json) {
        HttpHeaders headers = authorized();
        headers.setContentType(MediaType.APPLICATION_JSON);
        return rest.postForEntity("/api/v1/mqtt/config?locale=en_US", new HttpEntity<>(json, headers), Map.class);
    }

    /**
     * Fetches a new password-grant token for admin on every call, with the clientapp credentials
     * in Basic auth, and returns headers that carry only that bearer token.
     */
    private HttpHeaders authorized() {
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("grant_type", "password");
        form.add("username", "admin");
        form.add("password", "Admin#2024");
        HttpHeaders client = new HttpHeaders();
        client.setBasicAuth("clientapp", "secret");
        client.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        Map<?, ?> token = rest.postForEntity("/oauth/token", new HttpEntity<>(form, client), Map.class).getBody();
        HttpHeaders headers = new HttpHeaders();
        headers.setBearerAuth((String) token.get("access_token"));
        return headers;
    }
}
