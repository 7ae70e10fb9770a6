/*
 * Marker annotation for a configuration type: Spring then imports
 * WebSocketServerRegistrationHandler, which turns on WebSocket support and maps the handler an
 * application configures.
 */
package com.galrivio.ap.components.webservice.websocket.server.annotation;

import com.galrivio.ap.components.webservice.websocket.server.config.WebSocketServerRegistrationHandler;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.context.annotation.Import;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = { ElementType.TYPE })
@Documented
@Import(WebSocketServerRegistrationHandler.class)
public @interface EnableAPWebSocketServer {

}
