/*
 * Reads websocket server settings from a classpath properties file and, when the server is
 * enabled, hands them to the platform registry passed to configure. The checks run in order: a
 * disabled flag returns quietly, a missing text message handler throws, and a type other than
 * SOCKJS or RAW throws. The registry receives the origins, endpoint and handler only after all of
 * these checks pass.
 */
package com.galrivio.ap.analytics.websocket.server;

import com.galrivio.ap.analyticsandprocessing.core.exceptions.NoMessageHandlerClassFound;
import com.galrivio.ap.analyticsandprocessing.core.exceptions.UnsupportedWebSocketTypeException;
import com.galrivio.ap.components.webservice.websocket.server.annotation.EnableAPWebSocketServer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerConfigurer;
import com.galrivio.ap.components.webservice.websocket.server.config.IAPWebSocketServerRegistry;
import com.galrivio.ap.components.webservice.websocket.server.handler.AbstractTextMessageHandler;
import com.galrivio.ap.components.webservice.websocket.server.model.WebSocketType;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.stereotype.Component;

@Component
@PropertySource("classpath:properties/analytics-websocket-server-config.properties")
@EnableAPWebSocketServer
public class AnalyticsWebSocketServerConfig implements IAPWebSocketServerConfigurer {

	private static final Logger LOGGER = LoggerFactory.getLogger(AnalyticsWebSocketServerConfig.class);
	
	/**
	 * Optional injection lets the context start without a handler bean, and the null case is then
	 * reported inside configure.
	 */
	@Autowired(required = false)
	private AbstractTextMessageHandler messageHandler;

	@Value("${websocket.server.enable}")
	private boolean enableWSServer;

	@Value("${websocket.server.endpoint}")
	private String endpoint;

	@Value("${websocket.server.type}")
	private String type;

	/**
	 * The comma-separated property is split into a list with no trimming, so "a.com, b.com" gives
	 * a second entry with a leading space.
	 */
	@Value("#{'${websocket.server.origins}'.split(',')}")
	private List<String> allowedOrigins;

	 @Override
	    public void configure(IAPWebSocketServerRegistry registry) {

	        // This is checked before the handler, so a disabled server needs no handler bean at
	        // all.
	        if(!enableWSServer){
	            LOGGER.info("Enable websocket server is set to false, Platform websocket server not started!");
	            return;
	        }

	        if(messageHandler == null){
	            LOGGER.error("No message handler class of type AbstractTextMessageHandler found. Cannot start websocket server!");
	            throw new NoMessageHandlerClassFound("No message handler class of type AbstractTextMessageHandler found. Cannot start websocket server!");
	        }

	        LOGGER.info("Starting websocket configuration");

	        // Matching ignores case, so values such as "sockjs" or "Raw" are accepted as the
	        // matching type.
	        if(type.equalsIgnoreCase(WebSocketType.SOCKJS.toString())){
	            registry.setWebSocketType(WebSocketType.SOCKJS);
	        }else if(type.equalsIgnoreCase(WebSocketType.RAW.toString())) {
	            registry.setWebSocketType(WebSocketType.RAW);
	        }else {
	            LOGGER.error( type +"is an Unsupported Websocket type. Platform supports only RAW or SOCKJS." );
	            throw new UnsupportedWebSocketTypeException(type +"is an Unsupported Websocket type. Platform supports only RAW or SOCKJS." );
	        }

	        registry.setAllowedOrigins(allowedOrigins)
	                .setEndPoint(endpoint)
	                .addHandler(messageHandler);

	        LOGGER.info("Completed websocket configuration");
	    }


}
