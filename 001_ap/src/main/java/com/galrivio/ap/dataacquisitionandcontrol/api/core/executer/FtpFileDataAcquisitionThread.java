package com.galrivio.ap.dataacquisitionandcontrol.api.core.executer;

import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.socket.ftp.server.FTPServer;
import com.galrivio.ap.components.connection.socket.ftp.server.FTPServerHandler;
import com.galrivio.ap.components.connection.socket.tcp.server.model.IncomingDataObject;
import com.galrivio.ap.components.connection.utils.IncomingTcpDataType;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the FTP acquisition loop and, once that loop ends, shuts down both its media executor and
 * the FTPServer passed in.
 */
public class FtpFileDataAcquisitionThread implements Runnable {
	private FTPServer ftpServer;
	private static final Logger LOGGER = LoggerFactory.getLogger(FtpFileDataAcquisitionThread.class);

	/**
	 * Pool threads get a running number, e.g. FtpFileDataAcquisitionThreadPool-Thread-1, so log
	 * lines can be told apart.
	 */
	BasicThreadFactory threadFactoryForMedia = new BasicThreadFactory.Builder()
			.namingPattern("FtpFileDataAcquisitionThreadPool-Thread-%d").build();
	private ExecutorService executorServiceForMedia;

	@SuppressWarnings("unused")
	private FtpFileDataAcquisitionThread() {
	}

	public FtpFileDataAcquisitionThread(FTPServer ftpServer) {
		this.ftpServer = ftpServer;

	}


	/**
	 * Queues the text of each XML file in the pick-up directory as a STRING object and deletes the
	 * file once it is queued. The uploader's address is not kept with the file, so the object
	 * carries only the FTP server port. A file that cannot be read stays for the next poll.
	 */
	private void processXmlFiles() {
		int ftpPort = Integer.getInteger(FTPServerHandler.SERVER_PORT_SYSTEM_PROPERTY, 0);
		for (File file : ftpServer.getAllFiles(getDacqPickUpDir(), "xml", "XML")) {
			try {
				IncomingDataObject incomingDataObject = new IncomingDataObject(Files.readString(file.toPath()), null, 0,
						ftpPort, IncomingTcpDataType.STRING);
				if (IncomingDataQueueClass.enqueue(incomingDataObject) && !ftpServer.deleteFile(file.getAbsolutePath())) {
					LOGGER.error("Queued FTP file {} could not be deleted", file.getAbsolutePath());
				}
			} catch (IOException e) {
				LOGGER.error("Failed to read FTP file {}", file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Hands each JPG file in the pick-up directory to the media executor, which queues its bytes
	 * as a MAP_ENTRY object (key: the file name with '.' replaced by '_') and deletes the file.
	 * Waits for all of them, so the next poll does not hand on a file twice.
	 */
	private void processJPGFiles() throws InterruptedException {
		List<Callable<Boolean>> mediaTasks = new ArrayList<>();
		for (File file : ftpServer.getAllFiles(getDacqPickUpDir(), "jpg", "JPG")) {
			mediaTasks.add(() -> {
				AbstractMap.SimpleEntry<String, Object> entry = new AbstractMap.SimpleEntry<>(
						couchDbUniqueIdForFile(file), Files.readAllBytes(file.toPath()));
				return IncomingDataQueueClass.enqueue(new IncomingDataObject(entry, IncomingTcpDataType.MAP_ENTRY))
						&& ftpServer.deleteFile(file.getAbsolutePath());
			});
		}
		executorServiceForMedia.invokeAll(mediaTasks);
	}

	@Override
	public void run() {
		Thread.currentThread().setName("FtpFileDataAcquisitionThread");

		try {

			// The pool size comes from dataacqandctrl.ftp.threadpoolsize.maxthreads;
			// Executors.newFixedThreadPool throws IllegalArgumentException for a value below 1.
			executorServiceForMedia = Executors.newFixedThreadPool(
					PropertyLoader.getDataAcquisitionAndControlProperties().getMaxThreadPoolSizeForFTP(),
					threadFactoryForMedia);

			// Polls every dataacqandctrl.ftp.filebacklog.polling.frequency ms; an interrupt ends
			// the loop through the catch block below.
			while (true) {
				pollForMediaFiles();
				Thread.sleep(PropertyLoader.getDataAcquisitionAndControlProperties().getFtpServerFilesPollingFrequencyInMs());
			}
		} catch (Exception e) {

			try {
				LOGGER.error(
						"Encountered exception {}, attempting to shutdown the executor reading Incoming media messages",
						e.getMessage(), e);

				executorServiceForMedia.shutdown();
				// Waits at most 5 seconds for running tasks, then the finally block forces the
				// rest.
				executorServiceForMedia.awaitTermination(5, TimeUnit.SECONDS);
			} catch (InterruptedException ie) {
				LOGGER.error("Tasks interrupted while attempting to shutdown the executor reading media messages", e);

			}
		} finally {

			// Runs on every exit from run(), after the orderly shutdown attempt in the catch
			// block.
			if (!executorServiceForMedia.isTerminated()) {
				LOGGER.warn("Cancel non-finished tasks");
			}
			// Interrupts tasks still running and discards queued ones.
			executorServiceForMedia.shutdownNow();
			// The FTP server is stopped only after the media executor, so no task is left using
			// it.
			ftpServer.shutdown();
			LOGGER.info("Ftp Server Shutdown due to exception");

			LOGGER.info("Executor service for Media Shutdown finished");
		}
	}

	/**
	 * One pass over the pick-up directory: XML files first, then JPG files.
	 */
	void pollForMediaFiles() throws InterruptedException {
		processXmlFiles();
		processJPGFiles();
	}

	private String getDacqPickUpDir() {
		return new File(com.galrivio.ap.components.connection.properties.PropertyLoader.getFTPServerProperty()
				.getFtpHomeDir(), "outgoing").getAbsolutePath();
	}

	private static String couchDbUniqueIdForFile(File file) {
		if ((file != null) && (file.getName() != null) && (file.getName().indexOf('.') >= 0)) {
			return file.getName().replace('.', '_');
		} else {
			return null;
		}
	}
	@SuppressWarnings("unused")
	private static boolean isNumeric(String strNum) {
	    try {
	        @SuppressWarnings("unused")
			double d = Double.parseDouble(strNum);
	    } catch (NumberFormatException e) {
	        return false;
	    }
	    return true;
	}

}
