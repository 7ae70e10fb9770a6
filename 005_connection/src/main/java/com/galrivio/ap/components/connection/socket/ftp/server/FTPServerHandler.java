package com.galrivio.ap.components.connection.socket.ftp.server;

import com.galrivio.ap.components.connection.properties.PropertyLoader;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.Ftplet;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *
 * This is a dormant Class, It handles all communication with FtpServer and
 * manages Files.
 *
 */
public class FTPServerHandler {

    FTPServerInitializer ftpServerInitializer;

    private FtpServer server;

    /**
     * JVM-wide system property that caches the port picked on the first start, so later starts in
     * the same JVM reuse it without probing again.
     */
    public static final String SERVER_PORT_SYSTEM_PROPERTY = "availableServerPort";

    private static final Logger LOGGER = LoggerFactory.getLogger(FTPServerHandler.class);

    /**
     * Read when the handler is constructed, so it reflects the home directory property as it was
     * then. FTPServerFtplet reads the same property again for its outgoing directory.
     */
    File homeDir = new File(PropertyLoader.getFTPServerProperty().getFtpHomeDir());
    File incomingDir = new File(homeDir, "incoming");
    File outgoingDir = new File(homeDir, "outgoing");

    FTPServerHandler(FTPServerInitializer ftpServerInitializer) {
        this.ftpServerInitializer = ftpServerInitializer;
    }

    /**
     * Check if the directory exists
     *
     * @param dir the directory
     * @return true if the directory exists
     */
    final boolean checkDir(File dir) {
        return dir.exists();
    }

    /**
     * creates the directory in the specified path
     *
     * @param homeDir the directory
     */
    final void createDirectory(File homeDir) {
        if (!homeDir.mkdirs()) {
            throw new AssertionError("Failed to create directory" + homeDir.getName());
        }
    }

    /**
     * Creates and starts a userManager here a physical file user
     *
     * @param ftpUsers the map of ftp users who can be accessed using FTPClients
     * @throws FtpException ftpexeptions
     */
    public final void serverStart(Map<String, String> ftpUsers) throws FtpException {

        LOGGER.info("[HOMEDIRECTORY]" + ftpServerInitializer.getServerHomeDirectory() + "\n");

        LOGGER.info("[PORT]" + ftpServerInitializer.getPort() + "\n");
        LOGGER.info("[MAXCONNECTION]" + ftpServerInitializer.getMaxConn() + "\n");

        //Create home directory if not available
        try {
            // Each directory is created only when missing. A RuntimeException here makes
            // serverStart log and return without starting the server or throwing.
            if (!checkDir(homeDir)) {
                createDirectory(homeDir);
            }

            if (!checkDir(incomingDir)) {
                createDirectory(incomingDir);
            }

            if (!checkDir(outgoingDir)) {
                createDirectory(outgoingDir);
            }

        } catch (RuntimeException e) {
            LOGGER.error("Encountered exception while trying to create home directory, Failed to start FTP server", e);
            LOGGER.error("Failed to start FTP server, Please check logs for more information.");
            return;
        }

        ListenerFactory listenerFactory = new ListenerFactory();

        int availableServerPort;
        // Probes the configured port by binding it once. Port 0 binds a free port and getLocalPort
        // gives the real number, e.g. 0 becomes 50123, which is then stored as "50123".
        if (System.getProperty(SERVER_PORT_SYSTEM_PROPERTY) == null) {
            int port = ftpServerInitializer.getPort();
            ServerSocket s = null;
            try {
                s = new ServerSocket(port);
            } catch (IOException e) {
                LOGGER.error("Failed to retrieve the port number, Please check logs for more information.");
            }
            // The bind failed, so the server is not started and serverStart throws.
            if (s == null) {
                throw new FtpException("FTP port " + port + " is not available");
            }

            availableServerPort = s.getLocalPort();
            // Release the probe socket so the FTP listener can bind the port
            try {
                s.close();
            } catch (IOException e) {
                LOGGER.error("Failed to release the port number, Please check logs for more information.");
            }
            System.setProperty(SERVER_PORT_SYSTEM_PROPERTY, Integer.toString(availableServerPort));
        } else {
            // A non-numeric value in the property throws NumberFormatException out of serverStart.
            availableServerPort = Integer.valueOf(System.getProperty(SERVER_PORT_SYSTEM_PROPERTY));

        }
        LOGGER.info("[AVAILABLESERVERSOCKET]" + availableServerPort + "\n");

        listenerFactory.setPort(availableServerPort);
        FtpServerFactory factory = new FtpServerFactory();

        UserManager userManager = createUserManager(ftpUsers);
        //assign file listener and user to dacqFTPServer
        factory.setUserManager(userManager);
        factory.addListener("default", listenerFactory.createListener());

        //Assign ftplet
        Map<String, Ftplet> ftplets = new HashMap<String, Ftplet>();
        // The ftplet gets this handler and moves each finished upload from the user's home
        // directory into outgoing.
        ftplets.put("ftpServerFtplet", new FTPServerFtplet(this));
        factory.setFtplets(ftplets);

        //create server start it
        server = factory.createServer();
        // A start failure is logged here and rethrown to the caller.
        try {
            server.start();
        } catch (FtpException ex) {
            LOGGER.error("FTP Server Start Error", ex.getMessage(), ex);
            throw ex;
        }

    }

    /**
     * Builds one user from the initializer's id and password, plus one per map entry. All share
     * the incoming home directory, write permission, idle time and login limit; only name and
     * password change between saves. A null map throws NullPointerException from the loop. An
     * FtpException stops the remaining saves and is only logged at debug level.
     */
    public UserManager createUserManager(Map<String, String> ftpUsers) {
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        UserManager userManager = userManagerFactory.createUserManager();

        BaseUser user = new BaseUser();
        int conn = ftpServerInitializer.getMaxConn();
        // maxConn is used both as the total and as the per-address concurrent login limit.
        user.setAuthorities(Arrays.asList(new Authority[]{new ConcurrentLoginPermission(conn, conn), new WritePermission()}));
        user.setEnabled(true);
        // Users land in incoming, so uploads arrive there before the ftplet moves them to
        // outgoing.
        user.setHomeDirectory(incomingDir.getAbsolutePath());
        user.setMaxIdleTime(ftpServerInitializer.getMaxIdleTime());

        try {
            user.setName(ftpServerInitializer.getUserId());
            user.setPassword(ftpServerInitializer.getPassword());
            userManager.save(user);
            for (Map.Entry<String, String> ftpUser : ftpUsers.entrySet()) {
                user.setName(ftpUser.getKey());
                user.setPassword(ftpUser.getValue());
                userManager.save(user);
            }
           
            if (LOGGER.isDebugEnabled()) {
                for (String name : userManager.getAllUserNames()) {
                    LOGGER.debug("FtpUserName : " + name);
                }
            }
                
        } catch (FtpException e) {
            LOGGER.debug("Exception occured : Cannot set Ftpusers " + e.getMessage(), e);
        }
        return userManager;
    }

    /**
     * stops the Ftp Server
     *
     * @throws FtpException ftp Exceptions
     */
    public final void serverStop() throws FtpException {
        // server is assigned only when serverStart gets past directory and port setup; before that
        // this throws NullPointerException.
        server.stop();
    }

    /**
     * Gets all the files in the directory
     *
     *
     * @param dir the directory to get all the files
     * @param extensions file extensions
     * @return the collection of file objects
     */
    public final List<File> getAllFiles(String dir, String... extensions) {

        File fdir = new File(dir);
        // A null or empty extensions array becomes null, which lists every file. The search
        // recurses into subdirectories, and extensions are given without the dot, e.g. "txt".
        return (List<File>) FileUtils.listFiles(fdir, extensions != null && extensions.length > 0 ? extensions : null, true);
    }

    /**
     * Gets an individual file based on the path passed to fileName
     *
     * @param filename the file name
     * @return the file from disk
     */
    public final File getFile(String filename) {
        return FileUtils.getFile(filename);
    }

    /**
     * Deletes the specified file passed to fileName
     *
     * @param filename the file name
     * @return true if successfully deleted else false.
     */
    public final boolean deleteFile(String filename) {
        File delFile = getFile(filename);
        return delFile.delete();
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
        File oldName = new File(oldFileName);
        File newName = new File(newFileName);
        return oldName.renameTo(newName);
    }

    /**
     * moves the file to destination location
     *
     * @param fileName to moved to particular directory
     * @param dir directory
     * @throws IOException io exceptions
     */
    public final void moveFile(String fileName, String dir) throws IOException {
        File movFile = new File(fileName);
        File movToDir = new File(dir);
        // The destination directory is created only when it does not exist yet.
        FileUtils.moveFileToDirectory(movFile, movToDir, !checkDir(movToDir)); //Create Destination Directory if it does not exist
        LOGGER.debug(movFile.getAbsolutePath() + "moved to" + movToDir.getAbsolutePath());
    }

}
