package com.galrivio.ap.components.connection.socket.ftp.server;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.apache.ftpserver.ftplet.FtpException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * Description of FTPServer Class,
 * It delegates server control and file handling to FTPServerHandler
 */
public class FTPServer {

    FTPServerHandler ftpServerHandler;

    private static final Logger LOGGER = LoggerFactory.getLogger(FTPServer.class);
  /**
   * Shared by every FTPServer instance. Each entry maps an extra login name to its password.
   * connect passes it to the handler, so it must hold a non-null map before connect, or the user
   * loop there throws NullPointerException.
   */
  private static Map<String,String> ftpUsers;
/**
 *
 * Default Constructor for FtpServer
 * It initiates FtpServerHandler
 */
    public FTPServer() {
        // The initializer is built before the handler. Its default setup rewrites the configured
        // home directory to an absolute path, and the handler's directory fields read that path
        // when the handler is constructed.
        FTPServerInitializer ftpServerInitializer = new FTPServerInitializer();
        ftpServerHandler = new FTPServerHandler(ftpServerInitializer);
    }
/**
 *
 * Overloaded Constructor for FtpServer.
 *
 * @param port Port Number on which the server must be started.
 * @param serverHomeDirectory Directory
 */
    public FTPServer(int port, String serverHomeDirectory) {
        // Only port and home directory are set here; user id, password, max connections and idle
        // time stay null or 0. The given home directory is only logged; the served directories
        // still come from the configured property.
        FTPServerInitializer ftpServerInitializer = new FTPServerInitializer(port, serverHomeDirectory);
        ftpServerHandler = new FTPServerHandler(ftpServerInitializer);
    }

/**
 * Overloaded constructor
 * @param userId String
 * @param password String
 * @param serverHomeDirectory String
 * @param port Port Number on which the server must be started.
 * @param maxConn int
 * @param maxIdleTime int
 */
    public FTPServer(String userId, String password, String serverHomeDirectory, int port, int maxConn, int maxIdleTime) {
        FTPServerInitializer ftpServerInitializer = new FTPServerInitializer(userId, password, serverHomeDirectory, port, maxConn, maxIdleTime);
        ftpServerHandler = new FTPServerHandler(ftpServerInitializer);

    }
        /**
     * Starts the server
     */
    public final void connect() {
        try {
            // An unavailable port or a failed start reaches the catch below as an FtpException.
            ftpServerHandler.serverStart(ftpUsers);
            LOGGER.info("Connect :Server Start");
        } catch (FtpException e) {
            LOGGER.error("FTP ServerStarting Error", e.getMessage(), e);
        }
    }

    /**
     * Shuts down the server
     *
     */
    public final void shutdown() {
        try {
            // The handler has a server object only after a serverStart that got past directory and
            // port setup.
            ftpServerHandler.serverStop();
            LOGGER.info("Connect :Server Stop");
        } catch (FtpException e) {
            LOGGER.error("FTP Server Shutdown Error", e.getMessage(), e);
        }
    }
    /**
     * Gets all the files in the directory
     *
     *
     * @param dir the directory to get all the files
     * @return the collection of file objects
     */
    public final List<File> getAllFiles(String dir) {
        return ftpServerHandler.getAllFiles(dir);
    }

    /**
     * Gets filtered files in the directory, files will be filtered according to
     * the extensions argument
     *
     * @param dir the directory to get all the files
     * @param extensions extensions to filter the files defined.
     * @return the collection of file objects
     */
    public final List<File> getAllFiles(String dir, String... extensions) {
        return ftpServerHandler.getAllFiles(dir, extensions);
    }

    /**
     * Gets an individual file based on the path passed to fileName
     *
     * @param filename the file name
     * @return the file from disk
     */
    public final File getFile(String filename) {
        return ftpServerHandler.getFile(filename);
    }

    /**
     * Deletes the specified file passed to fileName
     *
     * @param filename the file name
     * @return true if successfully deleted else false.
     */
    public final boolean deleteFile(String filename) {
        return ftpServerHandler.deleteFile(filename);
    }

    /**
     * Renames the specified file passed to oldFileName to file passed to
     * newfileName
     *
     * @param oldFileName the old name of the file
     * @param newFileName the new name of the file
     * @return true if successfully renamed else false.
     */
    public final boolean renameFile(String oldFileName, String newFileName) {
        return ftpServerHandler.renameFile(oldFileName, newFileName);
    }

    /**
     *
     * @return Map<String, String>
     */
    public static Map<String, String> getFtpUsers() {
        return ftpUsers;
    }

    /**
     *
     * @param ftpUsers Map<String,String>
     */
    public static void setFtpUsers(Map<String, String> ftpUsers) {
        FTPServer.ftpUsers = ftpUsers;
    }

    /**
     *
     * @return String
     */
    public String getDacqPickUpDir() {
        return dacqPickUpDir;
    }

    /**
     *
     * @param dacqPickUpDir String
     */
    public void setDacqPickUpDir(String dacqPickUpDir) {
        this.dacqPickUpDir = dacqPickUpDir;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private String dacqPickUpDir;

}
