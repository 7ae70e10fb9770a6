package com.galrivio.ap.analytics.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * This contains the Spring component scan defines which packages need to be
 * scanned for any resources like Repository, Controllers and services
 *
 */
@ComponentScan(basePackages = { "com.galrivio.ap.components.webservice.rest.client" })
@Configuration
public class BipAapConfiguration {

}
