/*
 * Spring component that sends GET, POST, PUT and DELETE calls through an injected RestOperations,
 * which the container sets through the annotated setter before any call. Each method picks one of
 * three RestOperations overloads by which URI argument is filled: neither, only the named map, or
 * only the positional variables. Filling both, or passing a null URL (or a null response type for
 * get and post), ends in a RestClientException and no request is sent.
 */
package com.galrivio.ap.components.webservice.rest.client;

import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.util.ObjectUtils;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestOperations;

/**
 * Rest Client performs the REST Operations GET, POST,PUT,DELETE using RestOperations.
 *
 */
@Component
public class RestClient implements IRestClient {

	/**
	 * Stays null until the container calls setRestTemplate, and every operation reads it through
	 * getRestTemplate.
	 */
	private RestOperations restTemplate;

	/**
	 * Gets the rest template.
	 *
	 * @return the rest template
	 */
	public RestOperations getRestTemplate() {
		return restTemplate;
	}

	/**
	 * Sets the rest template.
	 *
	 * @param restTemplate the new rest template
	 */
	@Autowired
	public void setRestTemplate(RestOperations restTemplate) {
		this.restTemplate = restTemplate;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T get(String url, Class<T> responseType, Map<String, ?> uriMap, Object... uriVariables) {
		// Both the URL and the target type must be present, or control falls through to the
		// exception below.
		if (url != null && responseType != null) {
			// ObjectUtils.isEmpty treats null and zero-length alike, so a null map with no varargs
			// takes this plain-URL branch.
			if (ObjectUtils.isEmpty(uriMap) && ObjectUtils.isEmpty(uriVariables)) {
				return getRestTemplate().getForObject(url, responseType);
			} else if (ObjectUtils.isEmpty(uriVariables)) {
				return getRestTemplate().getForObject(url, responseType, uriMap);
			} else if (ObjectUtils.isEmpty(uriMap)) {
				// Example: url "/items/{id}" with uriVariables {42} is expanded to "/items/42",
				// filling placeholders in order.
				return getRestTemplate().getForObject(url, responseType, uriVariables);
			}
		}
		// Also reached when uriMap and uriVariables are both non-empty, since no branch above
		// mixes named and positional expansion.
		throw new RestClientException("Invalid parameters for the get method");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T> T post(String url, Object requestBody, Class<T> responseType, Map<String, ?> uriMap,
			Object... uriVariables) {
		// Every POST body is sent with a JSON content type, whatever object is passed.
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<Object> request = new HttpEntity<Object>(requestBody, headers);
		if (url != null && responseType != null) {
			if (ObjectUtils.isEmpty(uriMap) && ObjectUtils.isEmpty(uriVariables)) {
				return getRestTemplate().postForObject(url, request, responseType);
			} else if (ObjectUtils.isEmpty(uriVariables)) {
				return getRestTemplate().postForObject(url, request, responseType, uriMap);
			} else if (ObjectUtils.isEmpty(uriMap)) {
				return getRestTemplate().postForObject(url, request, responseType, uriVariables);
			}
		}
		throw new RestClientException("Invalid parameters for the post method");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void put(String url, Object requestBody, Map<String, ?> uriMap, Object... uriVariables) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<Object> request = new HttpEntity<Object>(requestBody, headers);
		if (url != null && request != null) {
			if (ObjectUtils.isEmpty(uriMap) && ObjectUtils.isEmpty(uriVariables)) {
				getRestTemplate().put(url, request);
				return;
			} else if (ObjectUtils.isEmpty(uriVariables)) {
				getRestTemplate().put(url, request, uriMap);
				return;
			} else if (ObjectUtils.isEmpty(uriMap)) {
				getRestTemplate().put(url, request, uriVariables);
				return;
			}
		}
		throw new RestClientException("Invalid parameters for the put method");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void delete(String url, Map<String, ?> uriMap, Object... uriVariables) {
		// Delete needs only a URL, then makes the same three-way choice of URI expansion as the
		// other methods.
		if (url != null) {
			if (ObjectUtils.isEmpty(uriMap) && ObjectUtils.isEmpty(uriVariables)) {
				getRestTemplate().delete(url);
				return;
			} else if (ObjectUtils.isEmpty(uriVariables)) {
				getRestTemplate().delete(url, uriMap);
				return;
			} else if (ObjectUtils.isEmpty(uriMap)) {
				getRestTemplate().delete(url, uriVariables);
				return;
			}
		}
		throw new RestClientException("Invalid parameters for the delete method");
	}
}
