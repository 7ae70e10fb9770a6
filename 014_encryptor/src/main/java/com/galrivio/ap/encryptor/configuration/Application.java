/*
 * Boots a Spring application context that scans the core and configuration packages and loads log
 * properties from the classpath; building those beans runs key generation and encryption at
 * startup. The finished context is kept in a static field so other code can reach it through
 * getContext.
 */
package com.galrivio.ap.encryptor.configuration;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.springframework.beans.BeansException;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.PropertySource;

@SpringBootApplication
@ComponentScan(basePackages = { "com.galrivio.ap.encryptor.core", "com.galrivio.ap.encryptor.configuration" })
@PropertySource("classpath:properties/logConfig.properties")
public class Application {
	
	// Set only after SpringApplication.run returns, so code running during startup, such as the
	// @PostConstruct hook in EncryptionExecutor, gets null from getContext.
	private static ConfigurableApplicationContext context;
	
	public static void main(String[] args) throws InvalidKeyException, BeansException, NoSuchAlgorithmException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException, IOException {
		
		 setContext(SpringApplication.run(Application.class, args));
	}
	
    /**
	 * @return the context
	 */
	public static final ConfigurableApplicationContext getContext() {
		return context;
	}

	/**
	 * @param context the context to set
	 */
	private static void setContext(ConfigurableApplicationContext context) {
		Application.context = context;
	}
}
