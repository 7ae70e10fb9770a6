/*
 * Holds one FTPClient session that the constructor opens, checks, authenticates and sets to binary
 * passive transfers. The upload, download and listing methods then reuse that session, so they
 * only work after successful construction and before disconnect.
 */
package com.galrivio.ap.components.connection.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FTPClientUtils {

  private static final Logger LOGGER = LoggerFactory.getLogger(FTPClientUtils.class);
  FTPClient ftp = null;

  public FTPClientUtils(String host, int port, String username, String password) throws IOException {

    LOGGER.debug("client testing" + host + port + username);
    this.ftp = new FTPClient();
    // A failed connect is only logged here, so construction carries on to the reply-code check
    // below, which then decides whether to stop.
    try {
      ftp.connect(host, port);
    } catch (IOException e) {
      LOGGER.error("JUnit testing - Exception connecting to server. ", e);
    }
    LOGGER.debug("FTP URL is:" + ftp.getDefaultPort());
    int reply = ftp.getReplyCode();
    // Any reply outside the 2xx completion range disconnects and throws AssertionError, not
    // IOException, so callers catching only IOException will not see it.
    if (!FTPReply.isPositiveCompletion(reply)) {
      ftp.disconnect();
      throw new AssertionError("Exception in connecting to FTP Server");
    }
    if (!ftp.login(username, password)) {
      ftp.disconnect();
      throw new IOException("FTP login refused for " + username);
    }
    // Binary type sends files byte-for-byte with no line-ending conversion, and local passive mode
    // makes the client open the data connections.
    ftp.setFileType(FTP.BINARY_FILE_TYPE);
    ftp.enterLocalPassiveMode();
    ftp.setBufferSize(1024);

  }

  public void uploadFTPFile(String srcFileFullName, String destFile) throws IOException {
    LOGGER.debug("Inside uploadfile input File:::::" + srcFileFullName);
    LOGGER.debug("Inside uploadfile destination File:::::" + destFile);
    try (InputStream input = new FileInputStream(new File(srcFileFullName))) {
      // storeFile reports failure by returning false, which is logged and then thrown.
      boolean stored = ftp.storeFile(destFile, input);
      LOGGER.info("Uploaded File:::::" + stored);
      if (!stored) {
        throw new IOException("FTP upload of " + destFile + " refused: " + ftp.getReplyString());
      }
    }
  }

  public void downloadFTPFile(String source, String destination) throws IOException {
    LOGGER.info("Inside download File:::::" + source);
    LOGGER.info("Inside upload file:::::" + destination);
    // The local destination file is created or truncated before the transfer, even if the
    // retrieval then fails; a failed retrieval throws.
    try (FileOutputStream fos = new FileOutputStream(destination)) {
      boolean retrieved = ftp.retrieveFile(source, fos);
      LOGGER.info("Downloaded File:::::" + retrieved);
      if (!retrieved) {
        throw new IOException("FTP download of " + source + " failed: " + ftp.getReplyString());
      }
    }
  }

  /**
   * Returns true if any entry in the directory listing has a name exactly equal to fileName, case
   * included; an empty listing gives false.
   */
  public boolean listFTPFiles(String directory, String fileName) throws IOException {
    boolean fileFound = false;
    FTPFile[] files = ftp.listFiles(directory);
    for (FTPFile file : files) {
      String name = file.getName();
      if (name.equals(fileName)) {
        LOGGER.debug("Correct Filename");
        fileFound = name.equals(fileName);
      }
    }
    return fileFound;
  }

  public void disconnect() {
    // Does nothing if the session is not connected; if logout throws, the error is logged and
    // disconnect is not reached.
    if (ftp.isConnected()) {
      try {
        ftp.logout();
        ftp.disconnect();
      } catch (IOException e) {
        LOGGER.error("Exception disconnecting from server", e);
      }
    }
  }

}
