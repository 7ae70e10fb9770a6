/*
 * Checks MQTTRequestResponseService, built with new and wired by reflection with mocks. An MQTT
 * request without a licence id is dropped, and a GET becomes a REST call whose HMAC headers
 * BipMethodSecurityExpressionRoot accepts only for the same path and query. REST errors become the
 * answer, and the answer is published on MQTT/RESPONSE, compressed only when asked and large
 * enough. The private steps are invoked by name through ReflectionTestUtils, so renaming them
 * breaks these tests.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.service;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.method;
import static org.springframework.test.web.client.match.MockRestRequestMatchers.requestTo;
import static org.springframework.test.web.client.response.MockRestResponseCreators.withSuccess;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.services.mqttclient.configuration.BIPMqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.configuration.BipMqttClient;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientProperties;
import com.galrivio.ap.services.mqttclient.rest.contract.constants.RestRequestMethod;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttRequestDTO;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttResponseDTO;
import com.galrivio.ap.services.mqttclient.service.IMqttClientBipService;
import com.galrivio.ap.services.mqttclient.service.MqttClientBipService;
import com.galrivio.ap.services.security.BipMethodSecurityExpressionRoot;
import com.galrivio.ap.zip.ObjectZipUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.configuration2.PropertiesConfiguration;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequest;
import org.springframework.mock.env.MockEnvironment;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.test.util.ReflectionTestUtils;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestOperations;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * A request received over MQTT: the licence check in front, the REST call it becomes, the HMAC
 * headers that method security verifies, and the answer published on MQTT/RESPONSE. The parts
 * below the licence check are called on their own, since the refusing licence gives no id.
 */
class MQTTRequestResponseServiceTest {

    /**
     * The server URL from setUp joined with the endpoint, which is the form the private steps take
     * as their target.
     */
    private static final String URL = "http://127.0.0.1:8084/api/v1/mqtt/config";

    private final MQTTRequestResponseService service = new MQTTRequestResponseService();
    private final MqttClientBipService mqtt = mock(MqttClientBipService.class);
    private final RestOperations restOps = mock(RestOperations.class);
    private final ObjectMapper mapper = new ObjectMapper();

    /**
     * Sets the values the assertions depend on: the server URL, QoS 1 checked on publish, the
     * client id that becomes X-Client-Id, and a minimum compression size of 512.
     */
    @BeforeEach
    void setUp() {
        MqttClientProperties properties = mock(MqttClientProperties.class);
        PropertiesConfiguration file = new PropertiesConfiguration();
        file.setProperty("REST_API_SERVER_URL", "http://127.0.0.1:8084");
        when(properties.getProperties()).thenReturn(file);
        when(properties.getQos()).thenReturn(1);
        MqttClient paho = mock(MqttClient.class);
        when(paho.getClientId()).thenReturn("facility-client");
        BIPMqttClientConfiguration clientConfig = mock(BIPMqttClientConfiguration.class);
        when(clientConfig.getBipMqttClient()).thenReturn(new BipMqttClient(paho));
        when(mqtt.getMinCompressionSize()).thenReturn(512);
        ReflectionTestUtils.setField(service, "properties", properties);
        ReflectionTestUtils.setField(service, "mqttClientBipService", mqtt);
        ReflectionTestUtils.setField(service, "clientConfig", clientConfig);
        ReflectionTestUtils.setField(service, "restOps", restOps);
        ReflectionTestUtils.setField(service, "env", new MockEnvironment());
        // A bare mock answers null for object results, so the service finds no licence id.
        ReflectionTestUtils.setField(service, "licenseService", mock(ILicenseService.class));
    }

    @AfterEach
    void tearDown() {
        // Clears the request that one test binds to the thread, so later tests start without it.
        RequestContextHolder.resetRequestAttributes();
    }

    @Test
    void requestIsNotCarriedOutWithoutLicenceId() {
        // An empty requestDeploymentId list; with no licence id, the service must not carry out
        // the request.
        String json = "{\"requestId\":\"r1\",\"requestDeploymentId\":[],\"requestMethod\":\"GET\","
                + "\"restRequestEndPoint\":\"/api/v1/mqtt/config\",\"isRestRequest\":true}";
        service.handleMqttRequestResponse(new MqttMessage(json.getBytes(UTF_8)));
        verifyNoInteractions(restOps);
        // Nothing may reach the REST layer, and nothing may be published.
        verify(mqtt, never()).publishTopic(anyInt(), any(), any(), any(), anyBoolean());
    }

    @Test
    void getBecomesRestCallWhoseHmacHeadersMethodSecurityVerifies() {
        // A real RestTemplate on a mock server, so the headers and the encoded URI that were
        // actually sent can be captured.
        RestTemplate rest = new RestTemplate();
        MockRestServiceServer server = MockRestServiceServer.bindTo(rest).build();
        ReflectionTestUtils.setField(service, "restOps", rest);
        List<ClientHttpRequest> sent = new ArrayList<>();
        // The query value is percent-encoded, plus sign included: 10:00+01:00 becomes
        // 10%3A00%2B01%3A00.
        server.expect(requestTo(URL + "?from=2024-01-01T10%3A00%2B01%3A00")).andExpect(method(HttpMethod.GET))
                .andRespond(call -> {
                    sent.add(call);
                    return withSuccess("{\"enable\":true}", MediaType.APPLICATION_JSON).createResponse(call);
                });
        BIPServicesMqttRequestDTO request = request(RestRequestMethod.GET, "/api/v1/mqtt/config");
        request.setRequestParamMap(Map.of("from", "2024-01-01T10:00+01:00"));

        // processGet is private and reached by name; the test expects a ResponseEntity holding the
        // REST answer.
        Object answer = ReflectionTestUtils.invokeMethod(service, "processGet", request, URL);

        server.verify();
        assertEquals(Map.of("enable", true), ((ResponseEntity<?>) answer).getBody());
        HttpHeaders headers = sent.get(0).getHeaders();
        assertEquals("facility-client", headers.getFirst("X-Client-Id"));

        // Rebuilds the call as the receiving side sees it, from the raw path, the raw query and
        // the first value of each header.
        URI uri = sent.get(0).getURI();
        MockHttpServletRequest received = new MockHttpServletRequest("GET", uri.getRawPath());
        received.setQueryString(uri.getRawQuery());
        headers.forEach((name, values) -> received.addHeader(name, values.get(0)));
        RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(received));
        IMqttClientBipService secured = mock(IMqttClientBipService.class);
        when(secured.getIsMqttEnabled()).thenReturn(true);
        when(secured.getIsMqttApisSecured()).thenReturn(true);
        // MQTT is enabled and its APIs are secured, so isMqttEnabled has to check the HMAC headers
        // against the current request.
        BipMethodSecurityExpressionRoot root = new BipMethodSecurityExpressionRoot(
                new TestingAuthenticationToken("mqtt", null), null, false, null, secured);
        assertTrue(root.isMqttEnabled());
        // Changing only the year in the query must fail the check, so the signature covers the
        // query string.
        received.setQueryString("from=2025-01-01T10%3A00%2B01%3A00");
        assertFalse(root.isMqttEnabled());
        received.setQueryString(uri.getRawQuery());
        // With the query restored but a different path, the check must fail too, so the path is
        // covered as well.
        received.setRequestURI("/api/v1/other");
        assertFalse(root.isMqttEnabled());
    }

    @Test
    void postErrorBodyBecomesTheAnswer() {
        // A 400 with a JSON body: restForPost must answer with that body as a string instead of
        // throwing.
        when(restOps.postForObject(eq(URL), any(), eq(Object.class))).thenThrow(HttpClientErrorException.create(HttpStatus.BAD_REQUEST,
                "Bad Request", HttpHeaders.EMPTY, "{\"message\":\"INVALID_URL\"}".getBytes(UTF_8), UTF_8));
        Object answer = ReflectionTestUtils.invokeMethod(service, "restForPost", URL, Map.of("enterpriseAddress", "x"));
        assertEquals("{\"message\":\"INVALID_URL\"}", answer);
    }

    @Test
    @SuppressWarnings("unchecked")
    void exportServerErrorBecomesTheAnswer() {
        // A 500 with an empty body from the export endpoint.
        HttpServerErrorException error = HttpServerErrorException.create(HttpStatus.INTERNAL_SERVER_ERROR,
                "Internal Server Error", HttpHeaders.EMPTY, new byte[0], UTF_8);
        when(restOps.exchange(eq(URL), eq(HttpMethod.POST), any(HttpEntity.class), eq(Resource.class))).thenThrow(error);
        Object answer = ReflectionTestUtils.invokeMethod(service, "processDownloadRequestResponse",
                request(RestRequestMethod.POST, "/api/v1/search/export"), URL);
        // The answer is a one-item list: Exception: followed by the error's message.
        assertEquals(List.of("Exception: " + error.getMessage()), answer);
    }

    @Test
    void answerIsCompressedOnlyWhenAskedAndAtLeastTheMinimumSize() throws Exception {
        // 100 copies of 10 characters, 1000 in all, which is above the 512 minimum.
        List<String> large = Collections.nCopies(100, "0123456789");
        BIPServicesMqttRequestDTO request = request(RestRequestMethod.GET, "/api/v1/x");

        // Compression is asked: the body moves to compressedResponse and responseBody is null. The
        // ResponseEntity is unwrapped, so decompressing gives the list itself, and the id and
        // method are copied from the request.
        request.setRequestForCompressResponse(true);
        BIPServicesMqttResponseDTO answer = publishedAnswer(request, ResponseEntity.ok(large));
        assertTrue(answer.getIsResponseBodyCompressed());
        assertNull(answer.getResponseBody());
        assertEquals(large, new ObjectZipUtils().decompressDataV2(answer.getCompressedResponse()));
        assertEquals("r1", answer.getResponseId());
        assertEquals("GET", answer.getRequestMethod());

        // Compression is still asked, but one short string, passed without a ResponseEntity, is
        // far below 512, so it is sent plain.
        answer = publishedAnswer(request, List.of("small"));
        assertFalse(answer.getIsResponseBodyCompressed());
        assertEquals(List.of("small"), answer.getResponseBody());

        // Compression is not asked, so even the large body stays plain.
        request.setRequestForCompressResponse(false);
        answer = publishedAnswer(request, large);
        assertFalse(answer.getIsResponseBodyCompressed());
        assertEquals(large, answer.getResponseBody());
    }

    /**
     * Runs processResponseAndDelegate and reads back the one answer it published.
     */
    private BIPServicesMqttResponseDTO publishedAnswer(BIPServicesMqttRequestDTO request, Object response)
            throws Exception {
        // Forgets earlier publishes so that verify sees only the one from this call.
        clearInvocations(mqtt);
        ReflectionTestUtils.invokeMethod(service, "processResponseAndDelegate", request, response);
        ArgumentCaptor<byte[]> payload = ArgumentCaptor.forClass(byte[].class);
        // Must be published once, with QoS 1, on MQTT/RESPONSE and with the last flag false.
        verify(mqtt).publishTopic(eq(1), eq("MQTT/RESPONSE"), any(BipMqttClient.class), payload.capture(), eq(false));
        assertNotNull(payload.getValue());
        // The payload is the answer DTO as JSON.
        return mapper.readValue(payload.getValue(), BIPServicesMqttResponseDTO.class);
    }

    /**
     * A minimal REST request with id r1, whose id and method the published answer must echo.
     */
    private static BIPServicesMqttRequestDTO request(RestRequestMethod method, String endPoint) {
        BIPServicesMqttRequestDTO request = new BIPServicesMqttRequestDTO();
        request.setRequestId("r1");
        request.setRequestMethod(method);
        request.setRestRequestEndPoint(endPoint);
        request.setIsRestRequest(true);
        return request;
    }
}
