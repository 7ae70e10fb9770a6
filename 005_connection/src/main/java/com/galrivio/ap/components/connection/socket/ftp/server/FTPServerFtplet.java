package com.galrivio.ap.components.connection.socket.ftp.server;

import com.galrivio.ap.components.connection.properties.PropertyLoader;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileExistsException;
import org.apache.commons.io.FileUtils;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Class will take care of Uploading files and renaming them Applicable
 * only incase of uploaded files using FTP Clients. It is part of Ftp Server
 *
 *
 */
public class FTPServerFtplet extends DefaultFtplet {

    FTPServerHandler handler;

    private static final Logger LOGGER = LoggerFactory.getLogger(FTPServerFtplet.class);

    /**
     * Initializes the FTPServerHandler
     *
     * @param handler
     */
    FTPServerFtplet(FTPServerHandler handler) {
        this.handler = handler;
    }

    /**
     * Overriding onConnect
     *
     * @param session the current session
     * @return the result of the ftplet
     * @throws FtpException the ftp exceptions
     * @throws IOException io exceptions
     */
    @Override
    public FtpletResult onConnect(FtpSession session) throws FtpException, IOException {
        LOGGER.debug("New User connected to FtpServer");
        LOGGER.debug("User" + session.getUser());
        return super.onConnect(session);
    }

    /**
     * Overriding onUploadEnd
     *
     * Gets the file after upload, removes path separators from the file
     * name and moves it to outgoing directory.
     *
     * @param session the current session
     * @param request the ftp request
     *
     * @throws FtpException the ftp exceptions
     */
    public FtpletResult onUploadEnd(FtpSession session, FtpRequest request) throws FtpException {
        LOGGER.debug("Uploaded FtpFile Name : " + request.getArgument());
        // Strips both slash kinds so the name cannot carry path parts into the outgoing directory,
        // e.g. "sub/a.txt" becomes "suba.txt".
        String filename = request.getArgument().replaceAll("[\\\\/]", "");
        String userHomeDir = session.getUser().getHomeDirectory();

        File outgoingDir = new File(PropertyLoader.getFTPServerProperty().getFtpHomeDir(), "outgoing");
        // Built from the raw argument, which may hold separators or "..", so it is checked against
        // the home directory before any move.
        File uploadedFile = new File(userHomeDir, request.getArgument());
        // Prefixing the user keeps same-named uploads from different users apart in the shared
        // outgoing directory.
        File renamedFile = new File(outgoingDir, session.getUser() + "_" + filename);
        boolean inHomeDir;
        try {
            // A path whose canonical form cannot be resolved counts as outside, and the file is
            // left untouched.
            inHomeDir = isInsideDirectory(new File(userHomeDir), uploadedFile);
        } catch (IOException e) {
            inHomeDir = false;
        }
        if (!inHomeDir) {
            LOGGER.warn("File {} from {} is outside the home directory and not processed", request.getArgument(), session.getUser());
            return null;
        }
        try {
            if (uploadedFile.exists()) {
                FileUtils.moveFile(uploadedFile, renamedFile);
            } else {
                LOGGER.warn("File {} from {} not available for processing", request.getArgument(), session.getUser());
            }
        } catch (IOException e) {
            LOGGER.error("Encountered exception while trying to  rename and move file {}", request.getArgument(), e);
            // Matches the exact class only. The target already exists, so an earlier upload of
            // that name is still waiting; the new copy is dropped and the earlier one kept.
            if (e.getClass().equals(FileExistsException.class) && uploadedFile.exists()) {
                if (!uploadedFile.delete()) {
                    LOGGER.error("Error while trying to delete duplicate file, Please remove file from {}", userHomeDir);
                } else {
                    LOGGER.warn("Deleting Duplicate file {}", uploadedFile.getName());
                }
            } else if (uploadedFile.exists()) {
                // Any other failure gets one more move attempt. If that also fails, the upload is
                // deleted rather than left in the home directory.
                try {
                    FileUtils.moveFile(uploadedFile, renamedFile);
                } catch (IOException ioeretry) {
                    LOGGER.error("RETRY Attempt : Encountered exception while trying to move renamed file, File{} not processed..Now Attempting to delete File", request.getArgument(), ioeretry);
                    if (!uploadedFile.delete()) {
                        LOGGER.error("Error while trying to delete  File, Please remove file from {}", userHomeDir);
                    } else {
                        LOGGER.warn("File {} deleted as retry attempt on rename failed as part of exception {}", uploadedFile.getName(), ioeretry.getMessage());
                    }

                }
            }
        }
        return null;
    }

    /**
     * Canonical paths resolve ".." and links. The trailing separator stops a sibling from
     * matching, e.g. base "/ftp/incoming" rejects "/ftp/incoming2/a.txt".
     */
    private static boolean isInsideDirectory(File baseDir, File file) throws IOException {
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return filePath.startsWith(prefix);
    }
}
