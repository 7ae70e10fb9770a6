/*
 * Starts WebSocketServerConfig with ClientMessageHandler in a web context four times with
 * different properties. Each run reads the URL map of the "webSocketHandlerMapping" bean to see
 * which paths are registered.
 */
package com.galrivio.ap.dataacquisitionandcontrol;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.WebSocketServerConfig;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.exception.UnsupportedWebSocketTypeException;
import com.galrivio.ap.dataacquisitionandcontrol.api.wsserver.handler.ClientMessageHandler;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;

/**
 * websocket-server-config.properties decides the endpoint: registered when enabled, absent when
 * disabled, and a type other than SOCKJS or RAW stops the start.
 */
class WebSocketServerConfigTest {

	private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
			.withUserConfiguration(WebSocketServerConfig.class, ClientMessageHandler.class);

	private static SimpleUrlHandlerMapping mapping(org.springframework.context.ApplicationContext ctx) {
		return (SimpleUrlHandlerMapping) ctx.getBean("webSocketHandlerMapping");
	}

	@Test
	void endpointFollowsTheSettings() {
		runner.run(ctx -> assertThat(mapping(ctx).getUrlMap()).containsKey("/dacq/ws/**"));
		runner.withPropertyValues("websocket.server.type=raw")
				.run(ctx -> assertThat(mapping(ctx).getUrlMap()).containsOnlyKeys("/dacq/ws"));
		// When the server is disabled, the mapping bean still exists but holds no paths.
		runner.withPropertyValues("websocket.server.enable=false")
				.run(ctx -> assertThat(mapping(ctx).getUrlMap()).isEmpty());
		// "STOMP" is neither of the two accepted types, so the context fails with
		// UnsupportedWebSocketTypeException as the root cause.
		runner.withPropertyValues("websocket.server.type=STOMP").run(
				ctx -> assertThat(ctx).getFailure().hasRootCauseInstanceOf(UnsupportedWebSocketTypeException.class));
	}
}
