package com.galrivio.stubs.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the media server's image API, as called by the report generator's
 * ImageExtractionService. It serves the image files of one folder on 127.0.0.1:
 * <ul>
 * <li>{@code GET /<any path>/<username>/<file>}: the bytes of {@code <file>} (404 when absent);</li>
 * <li>{@code POST /2.0/media/<username>} with {@code {"files":[{"name":"<file>"},...]}}: a ZIP
 * ({@code application/octet-stream}) holding those of the named files found in the folder, or 404
 * when none is found (the caller then retries with the full-image names).</li>
 * </ul>
 * Run: {@code java -cp stubs.jar com.galrivio.stubs.mediaserver.MediaServerStub <port> <folder>}.
 */
public class MediaServerStub {

	private static final Logger LOG = LoggerFactory.getLogger(MediaServerStub.class);
	private static final Pattern NAME = Pattern.compile("\"name\"\\s*:\\s*\"([^\"]+)\"");

	private final HttpServer server;
	private final Path folder;

	private MediaServerStub(HttpServer server, Path folder) {
		this.server = server;
		this.folder = folder;
	}

	/**
	 * Starts the stand-in on 127.0.0.1 (port 0 picks a free port).
	 */
	public static MediaServerStub start(int port, Path folder) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		MediaServerStub stub = new MediaServerStub(server, folder.toAbsolutePath().normalize());
		server.createContext("/", stub::handle);
		server.start();
		LOG.info("Media server stand-in on 127.0.0.1:{} serving {}", stub.port(), stub.folder);
		return stub;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/2.0/media/")) {
				String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				List<Path> files = new ArrayList<>();
				Matcher m = NAME.matcher(body);
				while (m.find()) {
					Path file = resolve(m.group(1));
					if (file != null) {
						files.add(file);
					}
				}
				if (files.isEmpty()) {
					send(exchange, 404, "text/plain", "None of the files found".getBytes(StandardCharsets.UTF_8));
					return;
				}
				ByteArrayOutputStream zip = new ByteArrayOutputStream();
				try (ZipOutputStream zos = new ZipOutputStream(zip)) {
					for (Path file : files) {
						zos.putNextEntry(new ZipEntry(file.getFileName().toString()));
						zos.write(Files.readAllBytes(file));
						zos.closeEntry();
					}
				}
				send(exchange, 200, "application/octet-stream", zip.toByteArray());
			} else if ("GET".equals(exchange.getRequestMethod())) {
				Path file = resolve(path.substring(path.lastIndexOf('/') + 1));
				if (file == null) {
					send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
				} else {
					String type = Files.probeContentType(file);
					send(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
				}
			} else {
				send(exchange, 405, "text/plain", new byte[0]);
			}
		}
	}

	/** The file of that plain name in the folder, or null when absent or not a plain name. */
	private Path resolve(String name) {
		if (name.isEmpty()) {
			return null;
		}
		Path file = folder.resolve(name).normalize();
		return folder.equals(file.getParent()) && Files.isRegularFile(file) ? file : null;
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 9085;
		Path folder = Paths.get(args.length > 1 ? args[1] : "media");
		start(port, folder);
	}
}
