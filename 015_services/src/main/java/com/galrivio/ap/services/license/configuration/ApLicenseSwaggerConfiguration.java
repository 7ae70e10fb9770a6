/*
 * Publishes a Swagger 2 documentation group named license for the request handlers in the license
 * services package. It is active only when swagger.enabled is exactly true; if the property is
 * missing, the Docket bean is not created.
 */
package com.galrivio.ap.services.license.configuration;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

import springfox.documentation.builders.ApiInfoBuilder;
import springfox.documentation.builders.RequestHandlerSelectors;
import springfox.documentation.service.ApiInfo;
import springfox.documentation.spi.DocumentationType;
import springfox.documentation.spring.web.plugins.Docket;
import springfox.documentation.swagger2.annotations.EnableSwagger2;

@ConditionalOnProperty(name = "swagger.enabled", havingValue = "true", matchIfMissing = false)
@EnableSwagger2
@Configuration
public class ApLicenseSwaggerConfiguration {
	
    public static final String LICENSE_TEXT = "License terms";
    public static final String TITLE = "Acme- License Apis";
    public static final String DESCRIPTION = "Set of Api which can provide License feature";
    public static final String SWAGGER_API_VERSION = "1.0";

    /**
     * Supplies the title, description, license text and version shown for this group.
     */
    private ApiInfo apiInfo() {
        return new ApiInfoBuilder().title(TITLE).description(DESCRIPTION).license(LICENSE_TEXT)
                .version(SWAGGER_API_VERSION).build();
    }
    
    @Bean
    public Docket licenseApi() {
        // Handlers are chosen by package, including subpackages, and no path filter narrows them.
        return new Docket(DocumentationType.SWAGGER_2).apiInfo(apiInfo()).groupName("license")
                .select().apis(RequestHandlerSelectors.basePackage("com.galrivio.ap.services.license"))
                .build();
    }
}
