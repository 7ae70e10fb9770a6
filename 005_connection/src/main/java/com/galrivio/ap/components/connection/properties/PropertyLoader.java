/*
 * Starts its own Spring annotation context when the class loads. That context scans this package
 * for configuration classes, and static getters hand out the FTP and TCP property beans from it.
 */
package com.galrivio.ap.components.connection.properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@ComponentScan
public class PropertyLoader  {

	/**
	 * Built once on first use of the class, and every getter returns beans from this same context.
	 */
	private static ApplicationContext applicationContext = new AnnotationConfigApplicationContext(PropertyLoader.class);
	
	@Bean
    public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
        return new PropertySourcesPlaceholderConfigurer();
    }
	
	public static FTPServerProperties getFTPServerProperty() {

		return applicationContext.getBean(FTPServerProperties.class);
	}

	public static TcpServerProperties getTCPServerProperty() {

		return applicationContext.getBean(TcpServerProperties.class);
	}

	



}
