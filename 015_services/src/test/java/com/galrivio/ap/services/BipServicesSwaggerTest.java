/*
 * Starts the web application with swagger.enabled=true and reads the swagger resource list and the
 * version 2 API docs through real HTTP calls. The group check uses containsAll, so other groups
 * may also be present. One group's document is then fetched to check its format field and that it
 * lists a known endpoint path.
 */
package com.galrivio.ap.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * With swagger.enabled=true the API documentation lists the groups of the swagger configurations.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = "swagger.enabled=true")
class BipServicesSwaggerTest {

	@Autowired
	private TestRestTemplate rest;

	@Test
	void apiDocsListTheSwaggerGroups() {
		List<?> resources = rest.getForObject("/swagger-resources", List.class);
		// Each swagger resource is a JSON object, and its name field is the group name. The
		// collected list is passed as the assertion message so a failure shows which groups were
		// present.
		List<Object> groups = resources.stream().map(r -> ((Map<?, ?>) r).get("name")).collect(Collectors.toList());
		assertTrue(groups.containsAll(List.of("LUMP", "encryption", "license", "i18nl10n", "SMS", "smtp")), groups.toString());

		// The group is chosen by the query parameter. The swagger field of 2.0 confirms the v2
		// document format.
		ResponseEntity<Map> docs = rest.getForEntity("/v2/api-docs?group=LUMP", Map.class);
		assertEquals(HttpStatus.OK, docs.getStatusCode());
		assertEquals("2.0", docs.getBody().get("swagger"));
		assertTrue(((Map<?, ?>) docs.getBody().get("paths")).containsKey("/api/v1/token/logintrustedapplication"), docs.getBody().keySet().toString());
	}
}
