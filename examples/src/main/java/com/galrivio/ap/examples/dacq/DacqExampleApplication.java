package com.galrivio.ap.examples.dacq;

import com.galrivio.ap.dataacquisitionandcontrol.configuration.BipDacqConfiguration;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * A product using the data acquisition library: it imports BipDacqConfiguration and hands in
 * its parser (SvpXmlDataParser) and its worker (SvpDataParseAndStoreThread). Settings come from
 * dacq-example.properties; the library's own files are in 001_ap and 005_connection.
 */
@SpringBootApplication
@Import(BipDacqConfiguration.class)
public class DacqExampleApplication {

	public static void main(String[] args) {
		try {
			new SpringApplicationBuilder(DacqExampleApplication.class).properties("spring.config.name=dacq-example")
					.run(args);
		} catch (RuntimeException e) {
			// The library's TCP listeners and workers started before the failure would keep the
			// process alive; the failure itself is already logged.
			System.exit(1);
		}
	}
}
