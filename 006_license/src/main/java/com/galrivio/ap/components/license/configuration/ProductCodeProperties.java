/*
 * Spring Boot binds properties under product.code into a string map here. For example,
 * product.code.A=B becomes the entry A to B, which is exposed through IProductCodeProperties.
 */
package com.galrivio.ap.components.license.configuration;

import java.util.HashMap;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@EnableConfigurationProperties
@ConfigurationProperties(prefix = "product")
public class ProductCodeProperties implements IProductCodeProperties {

	
	/**
	 * Stays null when no product.code properties are defined, because the binder then never calls
	 * setCode.
	 */
	private HashMap<String,String> code;
	
	
	@Override
	public HashMap<String, String> getCode() {
		return code;
	}
	
	@Override
	public void setCode(HashMap<String, String> code) {
		this.code = code;
	}
	

	
}
