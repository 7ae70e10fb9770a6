/*
 * Contract for reading and replacing a whole map of string product codes.
 */
package com.galrivio.ap.components.license.configuration;

import java.util.HashMap;

public interface IProductCodeProperties {

	void setCode(HashMap<String,String> code);
	HashMap<String,String> getCode();
	
}
