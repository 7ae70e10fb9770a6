package com.galrivio.ap.components.webservice.rest.client;

import java.util.Map;

/**
 * Rest Client Interface defines provisions to perform Rest Operations.
 *
 */
public interface IRestClient {
	
	/**
	 * This method performs a get operation and returns the Generic Object.
	 *
	 * @param <T> the generic type
	 * @param url the url
	 * @param responseType the response type
	 * @param uriMap the uri map
	 * @param uriVariables the uri variables
	 * @return the t
	 */
	public <T> T get(String url, Class<T> responseType, Map<String, ?> uriMap, Object... uriVariables);
	
	/**
	 * This method performs a post operation and returns Generic Object.
	 *
	 * @param <T> the generic type
	 * @param url the url
	 * @param requestBody the request body
	 * @param responseType the response type
	 * @param uriMap the uri map
	 * @param uriVariables the uri variables
	 * @return the t
	 */
	public <T> T post(String url, Object requestBody, Class<T> responseType, Map<String, ?> uriMap, Object... uriVariables);

	/**
	 * This method performs a put operation.
	 *
	 * @param url the url
	 * @param requestBody the request body
	 * @param uriMap the uri map
	 * @param uriVariables the uri variables
	 */
	public void put(String url, Object requestBody, Map<String, ?> uriMap, Object... uriVariables);
	
	/**
	 * This method performs a delete operation.
	 *
	 * @param url the url
	 * @param uriMap the uri map
	 * @param uriVariables the uri variables
	 */
	public void delete(String url, Map<String, ?> uriMap, Object... uriVariables);
}
