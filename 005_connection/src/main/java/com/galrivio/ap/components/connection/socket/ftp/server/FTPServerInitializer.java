/*
 * Holds the FTP server's settings: login id, password, home directory, port, connection limit and
 * idle time. They come either from constructor arguments or, for the no-argument constructor, from
 * the shared FTP server properties through initDefault. FTPServerHandler reads them through the
 * getters when it starts the server and builds its users. initDefault also writes the resolved
 * home directory back into those shared properties, so it must run before anything else reads that
 * path.
 */
package com.galrivio.ap.components.connection.socket.ftp.server;

import com.galrivio.ap.components.connection.properties.PropertyLoader;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a dormant class for Ftpserver Setup It has members and methods to
 * initialize Ftpserver
 *
 *
 */
public class FTPServerInitializer {

    private static final Logger LOGGER = LoggerFactory.getLogger(FTPServerInitializer.class);
    private String userId;
    private String password;
    private String serverHomeDirectory;
    /**
     * The handler uses maxConn as both the total and the per-address login limit, and maxIdleTime
     * as each user's idle limit.
     */
    private int port, maxConn, maxIdleTime;

    /*
     * Overloaded constructor
     * @param port
     * @param serverHomeDirectory
     */
    FTPServerInitializer(int port, String serverHomeDirectory) {
        // This constructor leaves userId and password null and maxConn and maxIdleTime at zero.
        this.port = port;
        this.serverHomeDirectory = serverHomeDirectory;
    }

    /*
     * default constructor
     */
    FTPServerInitializer() {

        try {
            // A failure is only logged, so the object is still built. Any fields not yet assigned
            // keep their null or zero defaults.
            initDefault();
        } catch (IOException | NumberFormatException e) {
            LOGGER.error("Error in FtpInitializer", e);
        }

    }

    /*
     * Overloaded constructor
     * @param userId
     * @param password
     * @param serverHomeDirectory
     * @param port
     * @param maxConn
     * @param maxIdleTime
     */
    public FTPServerInitializer(String userId, String password, String serverHomeDirectory, int port, int maxConn, int maxIdleTime) {
        this.userId = userId;
        this.password = password;
        this.serverHomeDirectory = serverHomeDirectory;
        this.port = port;
        this.maxConn = maxConn;
        this.maxIdleTime = maxIdleTime;
    }

    /**
     *
     * @return userId
     */
    public String getUserId() {
        return userId;
    }

    /**
     *
     * @param userId
     */
    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     *
     * @return userPassword
     */
    public String getPassword() {
        return password;
    }

    /**
     *
     * @param password
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     *
     * @return port
     */
    public int getPort() {
        return port;
    }

    /**
     *
     * @param port
     */
    public void setPort(int port) {
        this.port = port;
    }

    /**
     *
     * @return directory
     */
    public String getServerHomeDirectory() {
        return serverHomeDirectory;
    }

    /**
     *
     * @param serverHomeDirectory
     */
    public void setServerHomeDirectory(String serverHomeDirectory) {
        this.serverHomeDirectory = serverHomeDirectory;
    }

    /**
     *
     * @return maxConn
     */
    public int getMaxConn() {
        return maxConn;
    }

    /**
     *
     * @param maxConn
     */
    public void setMaxConn(int maxConn) {
        this.maxConn = maxConn;
    }

    /**
     *
     * @return maxIdleTime
     */
    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    /**
     *
     * @param maxIdleTime
     */
    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    public void initDefault() throws IOException {

        LOGGER.info("InitDefault FTPuserId: " + PropertyLoader.getFTPServerProperty().getFtpUserId());
        // Only a mask is logged for the password.
        LOGGER.info("InitDefault FTPpassword: ****");
        LOGGER.info("InitDefault FTPPort: " + PropertyLoader.getFTPServerProperty().getFtpPort());
        LOGGER.info("InitDefault FTPHomeDir: " + PropertyLoader.getFTPServerProperty().getFtpHomeDir());

       String userHomeDir = System.getProperty("user.home");

        String configFtpHomeDir = PropertyLoader.getFTPServerProperty().getFtpHomeDir();
        // A relative path is joined to the user's home directory. For example, "ftp" with a home
        // of "/home/app" gives "/home/app/ftp", while "/data/ftp" is kept as it is.
        File file = new File(configFtpHomeDir);

        // Relative home directories are resolved against the user's home
        String ftpHomeDir = file.isAbsolute() ? configFtpHomeDir : userHomeDir + File.separator + configFtpHomeDir;

        LOGGER.info("FTP Home Directory: " + ftpHomeDir );
        // Writing the resolved path back matters because FTPServerHandler builds its homeDir from
        // this same property when it is constructed. FTPServer creates the initializer before the
        // handler, so the handler sees the absolute path.
        PropertyLoader.getFTPServerProperty().setFtpHomeDir(ftpHomeDir);

        LOGGER.info("InitDefault FTPMaxConnection: " + PropertyLoader.getFTPServerProperty().getFtpMaxConn());

        // Fields are assigned in this order. If parsing maxConn throws NumberFormatException,
        // port, serverHomeDirectory and maxIdleTime stay unset, while userId and password are
        // already filled.
        userId = PropertyLoader.getFTPServerProperty().getFtpUserId();
        password = PropertyLoader.getFTPServerProperty().getFtpPassword();
        maxConn = Integer.parseInt(PropertyLoader.getFTPServerProperty().getFtpMaxConn());
        port = Integer.parseInt(PropertyLoader.getFTPServerProperty().getFtpPort());
        // This is read after the write-back above, so it holds the resolved absolute path.
        serverHomeDirectory = PropertyLoader.getFTPServerProperty().getFtpHomeDir();
        maxIdleTime = Integer.parseInt(PropertyLoader.getFTPServerProperty().getMaxIdleTime());
    }

}
