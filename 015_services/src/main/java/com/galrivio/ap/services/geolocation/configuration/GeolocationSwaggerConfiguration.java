/*
 * Registers, only when swagger.enabled is exactly true, a Swagger 2 documentation group named
 * Geolocation Api. It covers the handlers under the geolocation package and takes its title,
 * description and version from the constants below.
 */
package com.galrivio.ap.services.geolocation.configuration;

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
 * When the property is absent or holds anything other than true, this configuration and its Docket
 * are not created.
 */
@ConditionalOnProperty(value = "swagger.enabled", havingValue = "true", matchIfMissing = false)
@EnableSwagger2
@Configuration
public class GeolocationSwaggerConfiguration {

	public static final String GEOLOCATION_TEXT = "Geolocation";
	public static final String TITLE = "SICK- Geolocation";
	public static final String DESCRIPTION = "Set of api to show Geolocation ";
	public static final String SWAGGER_API_VERSION = "1.0";

	private ApiInfo apiInfo() {
		// The licence field carries GEOLOCATION_TEXT, so the documentation shows that word where a
		// licence would normally appear.
		return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION).license(GEOLOCATION_TEXT)
				.version(SWAGGER_API_VERSION).build();
	}

	@Bean
	public Docket geoLocationApi() {

		// The basePackage selector restricts this group to geolocation handlers; build() finishes
		// the selection and returns the Docket.
		return new Docket(DocumentationType.SWAGGER_2).apiInfo(this.apiInfo()).groupName("Geolocation Api").select()
				.apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.geolocation")).build();
	}

}
