/*
 * Starts the embedded FTPServer on a free port, with one user and a temporary home directory, and
 * runs FtpFileDataAcquisitionThread on its own thread. It uploads two text files named .xml and
 * one binary file named .jpg. It checks that the XML contents reach the shared queue as strings,
 * that the image arrives as a map entry keyed by user and file name, and that the outgoing
 * directory ends up empty. It also checks that interrupting the thread stops it.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.executer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.properties.PropertyLoader;
import com.galrivio.ap.components.connection.socket.ftp.server.FTPServer;
import com.galrivio.ap.components.connection.socket.ftp.server.FTPServerHandler;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.FTPClientUtils;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.commons.net.ftp.FTPClient;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * FTP input: files uploaded to the embedded FTP server reach the queue and leave the pick-up
 * directory; a wrong password is refused.
 */
class FtpFileDataAcquisitionThreadTest {

	@TempDir
	Path home;

	@Test
	void uploadedXmlAndJpgFilesReachTheQueueAndLeaveThePickUpDir() throws Exception {
		// Port 0 lets the OS pick a free port; the socket is closed when the try block ends, so
		// the FTP server can bind that port afterwards.
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		// The port, the home directory and the users are all set through static state, so they
		// must be set before new FTPServer() and connect().
		System.setProperty(FTPServerHandler.SERVER_PORT_SYSTEM_PROPERTY, Integer.toString(port));
		PropertyLoader.getFTPServerProperty().setFtpHomeDir(home.toString());
		FTPServer.setFtpUsers(Map.of("device1", "secret1"));
		FTPServer ftpServer = new FTPServer();
		ftpServer.connect();
		while (IncomingDataQueueClass.dequeue(0, TimeUnit.MILLISECONDS) != null);
		Thread acquisition = new Thread(new FtpFileDataAcquisitionThread(ftpServer));
		acquisition.start();
		try {
			FTPClient wrong = new FTPClient();
			wrong.connect("127.0.0.1", port);
			// The wrong password must make login return false before any file is sent.
			assertFalse(wrong.login("device1", "wrong"));
			wrong.disconnect();

			Path a = Files.writeString(home.resolve("a.txt"), "<objectdata>1</objectdata>");
			Path b = Files.writeString(home.resolve("b.txt"), "<objectdata>2</objectdata>");
			Path c = Files.write(home.resolve("c.txt"), new byte[] {1, 2, 3});
			FTPClientUtils client = new FTPClientUtils("127.0.0.1", port, "device1", "secret1");
			// The local .txt names do not matter; the remote names with .xml and .jpg decide how
			// each file is queued.
			client.uploadFTPFile(a.toString(), "a.xml");
			client.uploadFTPFile(b.toString(), "b.xml");
			client.uploadFTPFile(c.toString(), "c.jpg");
			client.disconnect();

			IncomingDataObject first = IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS);
			IncomingDataObject second = IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS);
			IncomingDataObject image = IncomingDataQueueClass.dequeue(5, TimeUnit.SECONDS);
			// Both strings are compared as a set, so the test does not fix which XML file is
			// queued first.
			assertEquals(IncomingTcpDataType.STRING, first.getDataType());
			assertEquals(Set.of("<objectdata>1</objectdata>", "<objectdata>2</objectdata>"),
					Set.of(first.getDataString(), second.getDataString()));
			assertEquals(IncomingTcpDataType.MAP_ENTRY, image.getDataType());
			// The key "device1_c_jpg" is built from the user, the base name and the extension,
			// joined with underscores.
			assertEquals("device1_c_jpg", ((Map.Entry<?, ?>) image.getDataObject()).getKey());
			// The short pause gives the thread time to remove handled files from "outgoing" under
			// the home directory before the directory is listed.
			Thread.sleep(200);
			assertEquals(0, new File(home.toFile(), "outgoing").list().length);
		} finally {
			// Ends the polling loop, which shuts down the FTP server.
			acquisition.interrupt();
			// Waits at most ten seconds; if the thread is still alive after that, the final
			// assertion fails.
			acquisition.join(10000);
		}
		assertTrue(!acquisition.isAlive());
	}
}
