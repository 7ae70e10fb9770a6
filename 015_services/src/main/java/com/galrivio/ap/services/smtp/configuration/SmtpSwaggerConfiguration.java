/*
 * Registers a Swagger 2 documentation group named "smtp" when swagger.enabled equals "true", just
 * as the SMS configuration does. The Docket is built in two stages. First the selector keeps
 * handlers under the smtp package whose paths match /api/v1. Then the shared parameters from
 * commonParameters are attached to every operation in the group, so each one shows an optional
 * locale query field. The title, description, terms and version come from the constants through
 * apiInfo.
 */
package com.galrivio.ap.services.smtp.configuration;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.ParameterBuilder;
import springfox.documentation.builders.PathSelectors;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.schema.ModelRef;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.service.Parameter;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@ConditionalOnProperty(name = "swagger.enabled", havingValue = "true", matchIfMissing = false)
@EnableSwagger2
@Configuration
public class SmtpSwaggerConfiguration {

	public static final String SMTP_TEXT = "SMTP terms";
	public static final String TITLE = "Acme- SMTP Apis";
	public static final String DESCRIPTION = "Set of Api which can provide smtp feature";
	public static final String SWAGGER_API_VERSION = "1.0";

	private ApiInfo apiInfo() {
		return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION).license(SMTP_TEXT)
				.version(SWAGGER_API_VERSION).build();
	}

	@Bean
	public Docket BipSmtpApi() {
		return new Docket(DocumentationType.SWAGGER_2).apiInfo(apiInfo()).groupName("smtp").select()
				.apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.smtp"))
				.paths(PathSelectors.regex("/api/v1.*")).build()
				.globalOperationParameters(commonParameters());
	}

	/**
	 * Returns a new list on each call, so later changes to it cannot reach a Docket already built.
	 */
	private List<Parameter> commonParameters() {
		List<Parameter> parameters = new ArrayList<>();
		// The parameter is optional and typed as a string query field; in the docs it shows as,
		// for example, ?locale=fr.
		parameters.add(new ParameterBuilder().name("locale").description("Locale id for localization")
				.modelRef(new ModelRef("string")).parameterType("query").required(false).build());
		return parameters;
	}
}
