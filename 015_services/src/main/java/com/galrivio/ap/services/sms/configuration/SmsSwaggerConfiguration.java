/*
 * Registers a Swagger 2 documentation group named "SMS", and only when the property
 * swagger.enabled equals "true". The Docket bean takes its title, description, terms text and
 * version from the constants through apiInfo. It lists only handlers under the sms package whose
 * paths match /api/v1.
 */
package com.galrivio.ap.services.sms.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

/**
 * A missing property leaves this configuration out, the same as any value other than "true".
 */
@ConditionalOnProperty(name = "swagger.enabled", havingValue = "true", matchIfMissing = false )
@EnableSwagger2
@Configuration
public class SmsSwaggerConfiguration {

	public static final String SMS_SETTING_TEXT = "SMS Setting terms";
	public static final String TITLE = "Acme- SMS Apis";
	public static final String DESCRIPTION ="Set of Api which can provide sending SMS to user";
	public static final String SWAGGER_API_VERSION = "1.0";
	
	private ApiInfo apiInfo() {
		return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION)
				.license(SMS_SETTING_TEXT)
	      .version(SWAGGER_API_VERSION).build();
	}
	
	@Bean
	public Docket BipSmsApi() {
		return new Docket(DocumentationType.SWAGGER_2).apiInfo(apiInfo()).groupName("SMS").
				select().apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.sms"))
				.paths(PathSelectors.regex("/api/v1.*")).build();
	}
}
