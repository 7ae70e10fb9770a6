package com.galrivio.ap.dataacquisitionandcontrol.configuration;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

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

	/**
	 * The starter's scheduler. Named after the starter's field, because a SockJS endpoint brings a
	 * second TaskScheduler and a disabled or RAW websocket server brings none.
	 */
	@Bean
	public ThreadPoolTaskScheduler scheduler() {
		return new ThreadPoolTaskScheduler();
	}
}
