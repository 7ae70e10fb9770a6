/*
 * Spring configuration with no beans of its own; it scans the encryptor, RSA decryptor and license
 * product packages for components.
 */
package com.galrivio.ap.components.license.configuration;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

@Configuration
@ComponentScan( basePackages={ "com.galrivio.ap.encryptor.core","com.galrivio.ap.decryptor.rsa", "com.galrivio.ap.components.license.product"} )
public class LicenseConfig {

}
