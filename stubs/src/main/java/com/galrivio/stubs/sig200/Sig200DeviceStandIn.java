package com.galrivio.stubs.sig200;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.function.IntSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stands for a SIG200 IO-Link device's REST API: an HTTP server on 127.0.0.1 answering
 * {@code POST /api/readPort} with {@code {"header":{"portNumber":N},"data":{"processData":"in"}}}.
 * Ports 1 to 4 answer status 0 and four bytes of input process data {port, 0, counter, 0}, where
 * the counter goes up every interval; any other port answers status 1.
 * <p>
 * Usage: {@code Sig200DeviceStandIn [port=8085] [intervalMs=5000]}
 */
public class Sig200DeviceStandIn {

	private static final Logger LOGGER = LoggerFactory.getLogger(Sig200DeviceStandIn.class);
	private static final Pattern PORT_NUMBER = Pattern.compile("\"portNumber\"\\s*:\\s*(\\d+)");

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0 picks a free port); counter gives the third byte of
	 * the process data at each request.
	 */
	public static HttpServer start(int port, IntSupplier counter) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/api/readPort", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher m = PORT_NUMBER.matcher(body);
			int ioLinkPort = m.find() ? Integer.parseInt(m.group(1)) : 0;
			String reply = ioLinkPort >= 1 && ioLinkPort <= 4
					? "{\"header\":{\"status\":0,\"message\":\"Ok\"},\"data\":{\"processDataIn\":[" + ioLinkPort + ",0," + counter.getAsInt() + ",0]}}"
					: "{\"header\":{\"status\":1,\"message\":\"Invalid port\"},\"data\":{}}";
			LOGGER.info("readPort {} -> {}", ioLinkPort, reply);
			byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
		LOGGER.info("SIG200 device stand-in on http://127.0.0.1:{}/api/readPort", server.getAddress().getPort());
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
		long intervalMs = args.length > 1 ? Long.parseLong(args[1]) : 5000;
		long startedAt = System.currentTimeMillis();
		start(port, () -> (int) (((System.currentTimeMillis() - startedAt) / intervalMs) % 128));
	}
}
