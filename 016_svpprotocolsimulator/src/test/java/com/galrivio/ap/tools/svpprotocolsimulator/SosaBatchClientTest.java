package com.galrivio.ap.tools.svpprotocolsimulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/** The simulator CLI as a user runs it, against listeners on 127.0.0.1. */
class SosaBatchClientTest {

	private static final String OBJ = "<objectdata><devicename>CAM7</devicename><tokenid>t</tokenid></objectdata>";
	private static final String HB = "<heartbeatdata><devicename>CAM7</devicename></heartbeatdata>";

	@TempDir
	Path dir;

	private String sendOverTcp(String... flags) throws Exception {
		return sendOverTcp(Files.write(dir.resolve("data.txt"), (OBJ + "\n" + HB + "\n").getBytes(StandardCharsets.UTF_8)), flags);
	}

	/** Runs the CLI on the file and returns all bytes the listener got until the sender closed. */
	private String sendOverTcp(Path file, String... flags) throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			CompletableFuture<String> received = CompletableFuture.supplyAsync(() -> {
				try (Socket s = server.accept(); InputStream in = s.getInputStream()) {
					return new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			String[] args = new String[flags.length + 7];
			String[] base = { file.toString(), "/IP", "127.0.0.1", "/PORT", String.valueOf(server.getLocalPort()), "/DELAY", "0" };
			System.arraycopy(base, 0, args, 0, 7);
			System.arraycopy(flags, 0, args, 7, flags.length);
			SosaBatchClient.main(args);
			return received.get(10, TimeUnit.SECONDS);
		}
	}

	@Test
	void sendsEachLineAsStxEtxFrameOverTcp() throws Exception {
		assertEquals("\u0002" + OBJ + "\u0003\u0002" + HB + "\u0003", sendOverTcp("/NOTIME", "/NOSORT"));
	}

	@Test
	void flagsRenameTheDeviceLimitTheCountAndDropTheFrames() throws Exception {
		String sent = sendOverTcp("/TUNNEL", "SYS1", "/COUNT", "1", "/NOSTXETX");
		assertTrue(sent.startsWith("<objectdata><devicename>SYS1</devicename><tokenid>SYS1"), sent);
		assertTrue(sent.endsWith("</objectdata>"), sent);
	}

	@Test
	void uniqueBarcodesReplaceAdjacentAndEmptyBarcodes() throws Exception {
		Path file = Files.writeString(dir.resolve("bc.txt"), "<objectdata><bc>A1</bc><bc>B2</bc><bc></bc><bc>C3</bc></objectdata>\n");
		String sent = sendOverTcp(file, "/NOTIME", "/NOSORT", "/UQBARCODE", "true");
		assertTrue(sent.matches("\u0002<objectdata>(<bc>[^<]{64}</bc>){4}</objectdata>\u0003"), sent);
	}

	@Test
	void theConnectionIsClosedWhenTheFileCannotBeRead() throws Exception {
		assertEquals("", sendOverTcp(dir.resolve("missing.txt"), "/NOTIME", "/NOSORT"));
	}

	@Test
	void urlModePostsTheFileWithoutFirstLineAndMessagesWrapper() throws Exception {
		Path file = Files.writeString(dir.resolve("msgs.xml"), "<?xml version=\"1.0\"?>\n<messages>\n" + OBJ + "\n\t" + HB + "\n</messages>\n");
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		CompletableFuture<String> body = new CompletableFuture<>();
		server.createContext("/svp/data-input", ex -> {
			body.complete(ex.getRequestMethod() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		server.start();
		try {
			SosaBatchClient.main(new String[] { file.toString(), "/URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/svp/data-input" });
			assertEquals("POST " + OBJ + "  " + HB, body.get(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
	}

	@Test
	void usageIsPrintedForQuestionMark() {
		var out = new ByteArrayOutputStream();
		var old = System.out;
		System.setOut(new java.io.PrintStream(out, true));
		try {
			SosaBatchClient.main(new String[] { "/?" });
		} finally {
			System.setOut(old);
		}
		assertTrue(out.toString().contains("Usage:"));
	}
}
