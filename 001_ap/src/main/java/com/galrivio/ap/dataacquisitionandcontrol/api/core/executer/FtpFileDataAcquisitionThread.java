package com.galrivio.ap.dataacquisitionandcontrol.api.core.executer;

import com.galrivio.ap.components.connection.socket.ftp.server.FTPServer;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;

import java.io.File;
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


	private void processXmlFiles() {
		// to be implemented

	}

	private void processJPGFiles() {
		// to be implemented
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

			/// TODO: Implement FTP File Acquisition and Polling logic
			while (true) {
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

	void pollForMediaFiles() {
		// to be implemented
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
