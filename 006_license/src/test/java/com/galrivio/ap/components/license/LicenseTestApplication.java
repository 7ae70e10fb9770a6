package com.galrivio.ap.components.license;

import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.context.annotation.ComponentScan;

/**
 * Joins the licence component as the web services do: Boot auto-configuration plus a scan of
 * com.galrivio.ap.components.license (LicenseConfig adds the encryptor, decryptor and product
 * packages).
 */
@SpringBootConfiguration
@EnableAutoConfiguration
@ComponentScan("com.galrivio.ap.components.license")
public class LicenseTestApplication {
}
