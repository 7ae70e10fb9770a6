package com.galrivio.ap.dataacquisitionandcontrol.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * Registers Spring beans found under these packages and their subpackages; classes elsewhere are
 * not scanned here.
 */
@Configuration
@ComponentScan(basePackages = { "com.galrivio.ap.components.webservice.rest.client",
		"com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.handler",
		"com.galrivio.ap.dataacquisitionandcontrol.api.wsserver",
		"com.galrivio.ap.dataacquisitionandcontrol.api.core.starter"})
public class BipDacqConfiguration {

}
