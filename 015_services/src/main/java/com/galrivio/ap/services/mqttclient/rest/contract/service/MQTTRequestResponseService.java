/*
 * Turns a REST request that arrives as an MQTT message into a call on the local REST server, then
 * publishes the result back over MQTT. handleMqttRequestResponse parses the payload and applies
 * the deployment filter. It sends GET requests through processGet and restForGet, and plain POSTs
 * through restForPost. POSTs to an endpoint ending in /search/export go through
 * processDownloadRequestResponse, which unzips the reply into text lines. Each call is signed by
 * getHmacAuthHeader and catches its own errors, so the result may be null or error text.
 * processResponseAndDelegate wraps that result, compresses it when asked, and publishes it on
 * MQTT/RESPONSE.
 */
package com.galrivio.ap.services.mqttclient.rest.contract.service;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.ap.components.license.dto.LicenseDTO;
import com.galrivio.ap.components.license.service.ILicenseService;
import com.galrivio.ap.security.crypto.hmac.RuntimeSecret;
import com.galrivio.ap.services.mqttclient.configuration.BIPMqttClientConfiguration;
import com.galrivio.ap.services.mqttclient.configuration.MqttClientProperties;
import com.galrivio.ap.services.mqttclient.rest.contract.constants.RestRequestMethod;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttRequestDTO;
import com.galrivio.ap.services.mqttclient.rest.contract.dto.BIPServicesMqttResponseDTO;
import com.galrivio.ap.services.mqttclient.service.MqttClientBipService;
import com.galrivio.ap.services.util.HmacAuthHeaderBuilder;
import com.galrivio.ap.zip.ObjectZipUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Lazy;
import org.springframework.core.env.Environment;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;
import org.springframework.util.StringUtils;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestClientResponseException;
import org.springframework.web.client.RestOperations;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

@Service
public class MQTTRequestResponseService implements IMQTTRequestResponseService {

	private static final Logger LOG = LoggerFactory.getLogger(MQTTRequestResponseService.class);

	@Autowired
	private Environment env;

	@Autowired
	ApplicationContext ctx;

	@Autowired
	private MqttClientProperties properties;
	
	@Autowired
	MqttClientBipService mqttClientBipService;

	/**
	 * Injected lazily, so the configuration bean is only resolved on first use, when signing a
	 * request or when publishing the response.
	 */
	@Lazy
	@Autowired
	private BIPMqttClientConfiguration clientConfig;

	@Autowired
	private RestOperations restOps;

	/**
	 * One mapper serves three uses: parsing incoming requests, serializing bodies for the
	 * signature, and serializing the outgoing response DTO.
	 */
	private ObjectMapper objectMapper = new ObjectMapper();
	
	@Autowired
    private ILicenseService licenseService;
	
	private ObjectZipUtils objectZipUtils = new ObjectZipUtils();

	@Override
	public void handleMqttRequestResponse(MqttMessage message) {

		BIPServicesMqttRequestDTO bipServicesMqttRequestDTO;
		try {
			// An unparseable payload is only logged, and nothing is published, so the requester
			// receives no reply.
			bipServicesMqttRequestDTO = objectMapper.readValue(message.getPayload(), BIPServicesMqttRequestDTO.class);
		} catch (IOException e) {
			LOG.error("error while parsing mqtt request {}", e);
			return;
		}

		if (bipServicesMqttRequestDTO != null
				&& checkToProcessRequest(bipServicesMqttRequestDTO.getRequestDeploymentId())) {
			// The endpoint is concatenated onto the configured base URL as is, so exactly one of
			// the two must supply the joining slash.
			String url = properties.getProperties().getString("REST_API_SERVER_URL") + bipServicesMqttRequestDTO.getRestRequestEndPoint();
			Object responseObj;
			if (RestRequestMethod.GET.equals(bipServicesMqttRequestDTO.getRequestMethod())) {
				responseObj = processGet(bipServicesMqttRequestDTO, url);
			} else if (RestRequestMethod.POST.equals(bipServicesMqttRequestDTO.getRequestMethod())) {
				if (!bipServicesMqttRequestDTO.getRestRequestEndPoint().endsWith("/search/export")) {
					responseObj = restForPost(url, bipServicesMqttRequestDTO.getRequestBody());
				} else {
					responseObj = processDownloadRequestResponse(bipServicesMqttRequestDTO, url);
				}

			} else {
				// An unsupported method returns before any response is built, so no reply is
				// published.
				LOG.error("Request Method not supported");
				return;

			}
			// Failures while building or publishing the reply are logged here and not rethrown,
			// which keeps the executor thread alive.
			try {
				processResponseAndDelegate(bipServicesMqttRequestDTO, responseObj);
			} catch (Exception e) {
				LOG.error(e.getMessage());
				LOG.debug(e.getMessage(), e);
			}
		}
	}

	/**
	 * Returns the whole ResponseEntity rather than its body, or null on any failure;
	 * processResponseAndDelegate unwraps the entity later.
	 */
	private Object restForGet(String url) {
		Object responseObj = null;
		try {
			HttpHeaders headers = getHmacAuthHeader(HttpMethod.GET.name(), url, null);
			// Sent as the URI it is, so the encoded query values are not encoded again and match
			// what was signed.
			responseObj = restOps.exchange(URI.create(url), HttpMethod.GET, new HttpEntity<>(null, headers), Object.class);
		} catch (Exception e) {
			LOG.error("Error occurred during GET rest request. URL: {}, Error: {}", url, e.getMessage());
			LOG.trace(e.getMessage(), e);
		}

		return responseObj;
	}

	/**
	 * Returns the body directly; on a 4xx (HttpClientErrorException) it returns the error body
	 * text so the requester still sees it, and on other failures it returns null.
	 */
	private Object restForPost(String url, Object requestBody) {
		Object responseObj = null;
		try {
			HttpHeaders headers = getHmacAuthHeader(HttpMethod.POST.name(), url,
					objectMapper.writeValueAsString(requestBody));
			headers.setContentType(MediaType.APPLICATION_JSON);
			HttpEntity<Object> request = new HttpEntity<>(requestBody, headers);
			responseObj = restOps.postForObject(url, request, Object.class);

		} catch (Exception e) {
			LOG.error("Error occurred during POST rest request. URL: {}, Body: {}, Error: {}", url, requestBody,
					e.getMessage());
			LOG.trace(e.getMessage(), e);
			if (e instanceof HttpClientErrorException) {
				// The cast holds because HttpClientErrorException is a subclass of
				// RestClientResponseException.
				responseObj = ((RestClientResponseException) e).getResponseBodyAsString();
			}
		}

		return responseObj;
	}

	/**
	 * Form-encodes with UTF-8, where a space becomes "+" and "&" becomes "%26", so "a b&c" gives
	 * "a+b%26c".
	 */
	private static String encodeValue(String value) {
		try {
			return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			LOG.trace(e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Returns true only when a local deployment id is set and the target set is null, empty, or
	 * contains it; with targets {A,B} and local B the result is true, and with no local id it is
	 * always false.
	 */
	private boolean checkToProcessRequest(Set<String> deploymentIds) {

		if (StringUtils.isEmpty(properties.getDeploymentId())) {
			LOG.error("No license found or no deploymnet ID found");
		} else {
			if (ObjectUtils.isEmpty(deploymentIds) || deploymentIds.contains(properties.getDeploymentId()))
				return true;
		}
		return false;
	}
	
	/**
	 * On success it holds the lines of the first zip entry; on failure it holds a single error
	 * line, which is the shape that TopicSubscriptionCallBack.isResponseException looks for.
	 */
	private List<String> processDownloadRequestResponse(BIPServicesMqttRequestDTO bipServicesMqttRequestDTO, String url) {

		List<String> responseLines = new ArrayList<>();

		try {
			HttpHeaders headers = getHmacAuthHeader(HttpMethod.POST.name(), url,
					objectMapper.writeValueAsString(bipServicesMqttRequestDTO.getRequestBody()));
			headers.setContentType(MediaType.APPLICATION_JSON);
			ResponseEntity<Resource> resource = restOps.exchange(url, HttpMethod.POST,
					new HttpEntity<>(bipServicesMqttRequestDTO.getRequestBody(), headers), Resource.class);
			try (ZipInputStream zipStream = new ZipInputStream(resource.getBody().getInputStream());
					Scanner sc = new Scanner(zipStream);) {

				// Only the first entry is positioned and read; the Scanner stops at that entry's
				// end because ZipInputStream reports end of stream there.
				zipStream.getNextEntry();
				while (sc.hasNextLine()) {
					responseLines.add(sc.nextLine());
				}
			}

		} catch (Exception e) {
			LOG.error("error while reading search download data. Error: {}", e.getMessage());
			LOG.trace(e.getMessage(), e);
			if (e instanceof HttpClientErrorException) {
				String errorMsg = ((RestClientResponseException) e).getResponseBodyAsString();
				try {
					DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
					// Any error body that declares a DOCTYPE is rejected by the parser and falls
					// through to the raw-text branch below.
					dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
					DocumentBuilder builder = dbf.newDocumentBuilder();
					Document doc = builder.parse(new InputSource(new StringReader(errorMsg)));
					// Uses the text of the first message element; if there is none, item(0) is
					// null, and the resulting exception adds the raw body instead.
					responseLines.add("Exception: " + doc.getElementsByTagName("message").item(0).getTextContent());
				} catch (Exception exe) {
					responseLines.add(errorMsg);
				}
			} else if (e.getCause() instanceof SocketTimeoutException) {
				responseLines.add("Exception: " + e.getCause().getLocalizedMessage());
			} else {
				responseLines.add("Exception: " + (e.getCause() != null ? e.getCause() : e).getLocalizedMessage());
			}
		}

		return responseLines;
	}

	/**
	 * Builds the HMAC authentication headers for the request path and query when
	 * an MQTT client is configured.
	 * 
	 * @throws MalformedURLException
	 * @throws JsonProcessingException
	 */
	public HttpHeaders getHmacAuthHeader(String method, String url, String body)
			throws MalformedURLException, JsonProcessingException {

		// When no MQTT client is configured, these empty headers are returned and the request goes
		// out unsigned.
		HttpHeaders headers = new HttpHeaders();

		if (clientConfig.getBipMqttClient() != null) {
			URL requestUrl = new URL(url);
			// URL.getFile gives the path plus query, so GET parameters are covered by the
			// signature; GET passes a null body.
			headers = HmacAuthHeaderBuilder.buildHeaders(clientConfig.getBipMqttClient().getClient().getClientId(),
					RuntimeSecret.get(), method, requestUrl.getFile(), body);
		}

		return headers;
	}

	/**
	 * Appends the parameters as a query string in map iteration order, so {q: "a b", n: "2"} turns
	 * the URL into URL?q=a+b&n=2.
	 */
	private Object processGet(BIPServicesMqttRequestDTO bipServicesMqttRequestDTO, String url) {
		Map<String, String> requestParams = bipServicesMqttRequestDTO.getRequestParamMap();
		if (requestParams != null && !requestParams.isEmpty()) {
			url = requestParams.keySet().stream()
					.map(key -> key + "=" + encodeValue(requestParams.get(key))).collect(Collectors.joining("&", url + "?", ""));
		}
		return restForGet(url);
	}

	private void processResponseAndDelegate(BIPServicesMqttRequestDTO bipServicesMqttRequestDTO, Object responseObj)
			throws IOException {
		BIPServicesMqttResponseDTO responseDTO = new BIPServicesMqttResponseDTO();
		responseDTO.setResponseId(bipServicesMqttRequestDTO.getRequestId());
		responseDTO.setDeploymentId(properties.getDeploymentId());
		responseDTO.setIsRestResponse(bipServicesMqttRequestDTO.getIsRestRequest());
		// The client id is filled with the deployment id, the same value as the deployment field.
		responseDTO.setMqttClientId(properties.getDeploymentId());
		responseDTO.setRequestContentType("JSON");
		responseDTO.setRequestEndPoint(bipServicesMqttRequestDTO.getRestRequestEndPoint());
		responseDTO.setRequestMethod(bipServicesMqttRequestDTO.getRequestMethod().name());
		// The licensee name becomes the server name, which the receiving side uses to name the
		// export CSV file.
		LicenseDTO licenseDTO = null!=licenseService?licenseService.getLicenseInstance(): null;
		if (licenseDTO != null)
			responseDTO.setServerName(licenseDTO.getLicenseeName());

		// STREAM tells the receiver that the body is a list of text lines to write out as a file.
		if (bipServicesMqttRequestDTO.getRestRequestEndPoint().endsWith("/search/export")) {
			responseDTO.setRequestContentType("STREAM");
		}

		byte[] compressedResponse = null;
		// GET results arrive as a ResponseEntity; only the body is sent on.
		if (responseObj instanceof ResponseEntity<?>) {
			responseObj = ((ResponseEntity<?>) responseObj).getBody();
		}
		/*
		 * Check request is for compression. If is Request for compression then compress
		 * if data exceeds min Compression Size limit
		 */
		if (bipServicesMqttRequestDTO.isRequestForCompressResponse()) {
			LOG.info("Request received to compress response of URI: {}",
					bipServicesMqttRequestDTO.getRestRequestEndPoint());
			// Compression uses the service's minimum size; a null result leaves the flags
			// untouched, and the body is then sent uncompressed by the check below.
			compressedResponse = this.objectZipUtils.compressObjectV2(responseObj,
					mqttClientBipService.getMinCompressionSize());
			if (compressedResponse != null) {
				responseDTO.setIsResponseBodyCompressed(true);
				responseDTO.setCompressedResponse(compressedResponse);
			}
		}

		// The empty check covers three cases: compression not requested, a null result, and a
		// zero-length array.
		if (ObjectUtils.isEmpty(compressedResponse)) {
			LOG.info("Response Not Compressed");
			responseDTO.setIsResponseBodyCompressed(false);
			responseDTO.setResponseBody(responseObj);
		}
		byte[] mqttResponse = objectMapper.writeValueAsBytes(responseDTO);

		// The retain flag comes from the IS_RETAIN_FLAG property; if it is missing,
		// Boolean.valueOf(null) gives false.
		mqttClientBipService.publishTopic(properties.getQos(), "MQTT/RESPONSE", clientConfig.getBipMqttClient(),
				mqttResponse,Boolean.valueOf(env.getProperty("IS_RETAIN_FLAG")));

	}

}
