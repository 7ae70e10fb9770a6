/*
 * Starts AnalyticsWebSocketServerConfig in a web context, with and without a handler bean, and
 * reads the URL map of the "webSocketHandlerMapping" bean. An enabled server needs a handler bean.
 * A disabled server does not, and an unknown type fails even when a handler is present.
 */
package com.galrivio.ap.analytics.websocket.server;

import static org.assertj.core.api.Assertions.assertThat;

import com.galrivio.ap.analyticsandprocessing.core.exceptions.NoMessageHandlerClassFound;
import com.galrivio.ap.analyticsandprocessing.core.exceptions.UnsupportedWebSocketTypeException;
import com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler;

import org.junit.jupiter.api.Test;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.ApplicationContext;
import org.springframework.web.servlet.handler.SimpleUrlHandlerMapping;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

/**
 * analytics-websocket-server-config.properties decides the endpoint: registered with a handler,
 * absent when disabled (no handler needed then); a missing handler or an unknown type stops the
 * start.
 */
class AnalyticsWebSocketServerConfigTest {

	/**
	 * An empty AbstractTextMessageHandler subclass; it is enough for the configuration to find a
	 * handler bean.
	 */
	static class Handler extends AbstractTextMessageHandler {
		@Override
		public void handleTextMessage(WebSocketSession session, TextMessage message) {
		}
	}

	private final WebApplicationContextRunner runner = new WebApplicationContextRunner()
			.withUserConfiguration(AnalyticsWebSocketServerConfig.class);

	private static SimpleUrlHandlerMapping mapping(ApplicationContext ctx) {
		return (SimpleUrlHandlerMapping) ctx.getBean("webSocketHandlerMapping");
	}

	@Test
	void endpointFollowsTheSettings() {
		runner.withBean(Handler.class).run(ctx -> assertThat(mapping(ctx).getUrlMap()).containsOnlyKeys("/aap/ws"));
		// When the server is disabled, startup succeeds without any handler bean, and the mapping
		// stays empty.
		runner.withPropertyValues("websocket.server.enable=false").run(ctx -> assertThat(mapping(ctx).getUrlMap()).isEmpty());
		// When the server is enabled without a handler bean, startup fails with
		// NoMessageHandlerClassFound as the root cause.
		runner.run(ctx -> assertThat(ctx).getFailure().hasRootCauseInstanceOf(NoMessageHandlerClassFound.class));
		// The handler is present here, so the failure can only come from the "STOMP" type.
		runner.withBean(Handler.class).withPropertyValues("websocket.server.type=STOMP")
				.run(ctx -> assertThat(ctx).getFailure().hasRootCauseInstanceOf(UnsupportedWebSocketTypeException.class));
	}
}
