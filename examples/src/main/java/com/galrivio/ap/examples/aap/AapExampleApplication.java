package com.galrivio.ap.examples.aap;

import com.galrivio.ap.analytics.configuration.BipAapConfiguration;
import com.galrivio.ap.analytics.websocket.server.AnalyticsWebSocketServerConfig;

import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.annotation.Import;

/**
 * A product using the analytics websocket server: it imports the library's configuration and
 * hands in its message handler (AnswerHandler). Settings come from aap-example.properties and
 * 003_ap's properties/analytics-websocket-server-config.properties.
 */
@SpringBootApplication
@Import({ BipAapConfiguration.class, AnalyticsWebSocketServerConfig.class })
public class AapExampleApplication {

	public static void main(String[] args) {
		new SpringApplicationBuilder(AapExampleApplication.class).properties("spring.config.name=aap-example").run(args);
	}
}
