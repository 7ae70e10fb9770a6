/*
 * Starts an embedded Apache FtpServer on a free port with one user who may write under a temporary
 * home, then drives FTPClientUtils against it to check that each failure reaches the caller as
 * IOException. The server and its port are static and shared by both tests. startServer runs once
 * before them and stopServer once after, so neither test may stop the server itself.
 */
package com.galrivio.ap.components.connection.utils;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Against an FTP server on loopback, a refused login, a refused upload and a missing download
 * reach the caller as IOException.
 */
class FTPClientUtilsTest {

	@TempDir
	static Path home;
	static FtpServer server;
	static int port;

	@BeforeAll
	static void startServer() throws Exception {
		// Binding port 0 lets the system pick a free port; the socket is closed at once so the FTP
		// listener can bind that number.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(port);
		FtpServerFactory factory = new FtpServerFactory();
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("device1");
		user.setPassword("secret1");
		user.setHomeDirectory(home.toString());
		// Write permission is granted, so the upload refusal below is not down to a missing right.
		user.setAuthorities(List.of(new WritePermission()));
		factory.getUserManager().save(user);
		server = factory.createServer();
		server.start();
	}

	@AfterAll
	static void stopServer() {
		server.stop();
	}

	@Test
	void refusedLoginThrows() {
		// The constructor connects and logs in, so a wrong password fails there with IOException
		// rather than yielding a client.
		assertThrows(IOException.class, () -> new FTPClientUtils("127.0.0.1", port, "device1", "wrong"));
	}

	@Test
	void refusedUploadAndMissingDownloadThrow() throws Exception {
		// The source file lies in the FTP home itself, while the upload and download name a folder
		// and a file that are never created.
		Path source = Files.writeString(home.resolve("a.txt"), "<a/>");
		FTPClientUtils client = new FTPClientUtils("127.0.0.1", port, "device1", "secret1");
		try {
			assertThrows(IOException.class, () -> client.uploadFTPFile(source.toString(), "missing/a.xml"));
			assertThrows(IOException.class, () -> client.downloadFTPFile("missing.xml", home.resolve("b.txt").toString()));
		} finally {
			// disconnect runs in finally so the session closes even when an assertion fails.
			client.disconnect();
		}
	}
}
