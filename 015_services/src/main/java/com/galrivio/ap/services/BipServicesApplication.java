package com.galrivio.ap.services;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the web services. The scan covers com.galrivio.ap.services.*, whose configuration
 * package brings in the components (BipServiceApplication).
 */
@SpringBootApplication
@EnableScheduling
public class BipServicesApplication {

	public static void main(String[] args) {
		SpringApplication.run(BipServicesApplication.class, args);
	}
}
