/*
 * Builds one Spring annotation context when the class is first loaded. It scans this package so
 * the property beans are created and filled, and static getters look those beans up.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.properties;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

@Configuration
@ComponentScan
public class PropertyLoader {

	/**
	 * Created during static initialization, so a failure here, such as an unresolved placeholder,
	 * surfaces as a class initialization error on the first use of any getter.
	 */
	private static ApplicationContext applicationContext = new AnnotationConfigApplicationContext(
			PropertyLoader.class);

	@Bean
	public static PropertySourcesPlaceholderConfigurer propertySourcesPlaceholderConfigurer() {
		return new PropertySourcesPlaceholderConfigurer();
	}

	public static ConnectionProperties getConnectionProperties() {
		return applicationContext.getBean(ConnectionProperties.class);
	}
	
	public static ModbusConnectionProperties getModbusConnectionProperties(){
		return applicationContext.getBean(ModbusConnectionProperties.class);
	}
	public static DataAcquisitionAndControlProperties getDataAcquisitionAndControlProperties() {
		return applicationContext.getBean(DataAcquisitionAndControlProperties.class);
	}

	public static Sig200ConnectionProperties getSig200ConnectionProperties(){
		return applicationContext.getBean(Sig200ConnectionProperties.class);
	}
}
