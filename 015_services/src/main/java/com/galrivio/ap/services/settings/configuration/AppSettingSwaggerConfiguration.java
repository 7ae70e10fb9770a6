/*
 * When the property swagger.enabled equals "true" (a missing property counts as off), registers a
 * Springfox Swagger 2 Docket that documents the request handlers of the settings package in a
 * named group of its own. The Docket's header information comes from apiInfo, which builds it from
 * the constants below.
 */
package com.galrivio.ap.services.settings.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * Configuration for Swagger
 * 
 */
@EnableSwagger2
@Configuration
@ConditionalOnProperty(name = "swagger.enabled", havingValue = "true", matchIfMissing = false)
public class AppSettingSwaggerConfiguration {
	
	/**
	 * This text goes into the license field of the API info, not the title, so it appears as the
	 * license text in the generated docs.
	 */
	public static final String APPSETTINGS_TEXT = "App Settings";
	public static final String TITLE = "Acme- Application Settings";
	public static final String DESCRIPTION = "Set of api to show applicatin settings ";
	public static final String SWAGGER_API_VERSION = "1.0";
	
	
	/**
	 * Method to create an instance for ApiInfo
	 *
	 * @return ApiInfo
	 */

	private ApiInfo apiInfo() {
		return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION).license(APPSETTINGS_TEXT)
				.version(SWAGGER_API_VERSION).build();

	}
	
	/**
	 * Returns the docket bean instance.
	 *
	 *
	 * @return Docket
	 */

	@Bean
	public Docket appSettingApi() {

		// basePackage matches by package prefix, so handlers in subpackages such as
		// settings.controller are included; select() must end with build() to yield the Docket.
		return new Docket(DocumentationType.SWAGGER_2).apiInfo(apiInfo()).groupName("App Settings And Download Logs").select()
				.apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.settings")).build();
		
	}

}
