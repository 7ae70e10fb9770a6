/*
 * Serves REST endpoints under /api/v1/file/reports to read and change the reports directory path,
 * list report files as a table, stream selected reports as one zip, and delete them. File work
 * goes through fileManagerBipService, user-facing texts come from
 * appSettingService.getLocaleMessage for the request's locale, and dataConversionService builds
 * table rows using the user's table preference. A failure either becomes a localized message with
 * a chosen HTTP status, or is rethrown as a FileManagerException whose text is a localized prefix
 * plus the original detail. Download and delete are guarded by @PreAuthorize expressions naming
 * DOWNLOAD_REPORT and DELETE_REPORT.
 */
package com.galrivio.ap.services.settings.controller;

import static com.galrivio.ap.services.settings.controller.ApplicationSettingConstants.*;

import com.galrivio.ap.components.filemanager.error.FileManagerException;
import com.galrivio.ap.components.filemanager.model.FileData;
import com.galrivio.ap.components.filemanager.util.FileManagerUtils;
import com.galrivio.ap.components.filemanager.util.FileUtils;
import com.galrivio.ap.services.filemanager.controller.service.IFileManagerBipService;
import com.galrivio.ap.services.loginmodule.controller.service.IUserPreferenceService;
import com.galrivio.ap.services.loginmodule.dto.ApReportPathDTO;
import com.galrivio.ap.services.response.dto.ApResponseDTO;
import com.galrivio.ap.services.settings.dto.TableDataDTO;
import com.galrivio.ap.services.settings.service.IAppSettingService;
import com.galrivio.bip.components.i18nl10n.exception.ApI18nL10NInvalidDataException;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.bytebuddy.utility.RandomString;

import org.apache.commons.configuration2.ex.ConfigurationException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.ui.ModelMap;
import org.springframework.util.ObjectUtils;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * ReportManagerTableController
 *
 */
@Api(tags = "Report Api")
@RestController
@RequestMapping("/api/v1/file/reports")
public class ReportManagerTableController {
	private static final Logger LOG = LoggerFactory.getLogger(ReportManagerTableController.class);

	@Autowired
	private IAppSettingService appSettingService;

	@Autowired
    DataConversionService dataConversionService;
	
	@Autowired
	IUserPreferenceService userPreferenceService;

	@Autowired
	private IFileManagerBipService fileManagerBipService;

	 /**
     * Returns the configured reports directory path, with an alert message when the path was changed or no longer exists.
     *
     * @param authorization
     * @param locale
     * @return
     * @throws ApI18nL10NInvalidDataException
     */
	@GetMapping("/path")
    public ResponseEntity<ApResponseDTO> getReportsDirectoryPath(@RequestHeader("Authorization") String authorization,
                                                                 @RequestParam(name = "locale", required = false, defaultValue = DEFAULT_LOCALE) final String locale)
            throws ApI18nL10NInvalidDataException {
	 
	   // The same object is handed to isReportPathUnchanged, then read for its path and returned,
	   // so whatever that call sets on it reaches the client, even on the error branch.
	   ApReportPathDTO pathDTO = new ApReportPathDTO();		
        try {
        	boolean isPathUnchanged = fileManagerBipService.isReportPathUnchanged(pathDTO);
        	// The changed-path alert wins: existence is checked only when the path is unchanged,
        	// so a path that changed and is also gone reports only the change.
        	if(!isPathUnchanged) 
        		pathDTO.setAlertMessage(appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, REPORTS_PATH_CHANGED));
        	else if (!checkPathExistence(pathDTO.getPath())) 
        		pathDTO.setAlertMessage(appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, REPORT_DIRECTORY_PATH_MOVED_OR_DELETED));
            // An alert does not change the status: the client gets 200 with the path and, when one
            // was set, the alert text.
            ApResponseDTO responseDTO = new ApResponseDTO(pathDTO, REPORTS_PATH_TEXT, HttpStatus.OK); 
            return ResponseEntity.ok(responseDTO);      
        } catch (ConfigurationException e) {
        	
        	pathDTO.setAlertMessage(appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, ERROR_READING_REPORTS_DIRECTORY_PATH));
        	// A ConfigurationException while reading the path gives 500, with the reading-error
        	// alert in the same DTO shape.
        	ApResponseDTO responseDTO = new ApResponseDTO(pathDTO, REPORTS_PATH_TEXT, HttpStatus.INTERNAL_SERVER_ERROR);
            return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).body(responseDTO);
        }
	
    }
	
	 /**
     * update platform property file with user selected path.
     *
     * @param updatedPath
     * @param authorization
     * @param locale
     * @return
     * @throws ApI18nL10NInvalidDataException
     */
	@PutMapping("/path")
    public ResponseEntity<String> updateReportsDirectoryPath(@RequestBody String updatedPath,
            @RequestHeader("Authorization") String authorization,
            @RequestParam(name = "locale", required = false, defaultValue = DEFAULT_LOCALE) final String locale) throws ApI18nL10NInvalidDataException {
		String responseMessage = null;
		HttpStatus status; 

		try {
			
            // Null or whitespace-only input gives 412 with a localized message; the existence
            // check and the stored value both use the untrimmed string.
            if (updatedPath != null && !updatedPath.trim().isEmpty()) {
                if (checkPathExistence(updatedPath)) {
                	// Backslashes become forward slashes before storing, so C:\data\reports is
                	// saved as C:/data/reports, while the response body echoes the path as it was
                	// sent.
                	fileManagerBipService.updatePlatformPropertyFile(REPORTS_DIRECTORY_PATH_PROPERTY, updatedPath.replace("\\", "/"));
                	responseMessage = updatedPath;
                    status = HttpStatus.OK;
                } else {
                    responseMessage = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, REPORT_DIRECTORY_PATH_NOT_EXIST);
                    // A path that does not exist on the server's file system gives 500 with a
                    // localized message, not a client-error status.
                    status = HttpStatus.INTERNAL_SERVER_ERROR;
                }
            } else {
                responseMessage = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, UPDATED_PATH_MUST_NOT_BE_EMPTY);
                status = HttpStatus.PRECONDITION_FAILED;
            }

        } catch (IOException | ConfigurationException e) {
            responseMessage = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, ERROR_UPDATING_REPORTS_DIRECTORY_PATH);
            status = HttpStatus.INTERNAL_SERVER_ERROR;
        }
       
        // The body is plain text: the accepted path on success, otherwise the localized message.
        return ResponseEntity.status(status).body(responseMessage);
    }
	
	 /**
     * List all data from reports folder
     *
     * @param sortAttribute sort attribute
     * @param sortType      sort type
     * @param pageSize      number of records
     * @param pageNo        current page number
     * @param authorization
     * @param locale
     * @return Report Table Data
     * @throws FileManagerException
     * @throws ApI18nL10NInvalidDataException
     * @throws InvalidAttributeValueException
     */
	@ApiOperation(value = REPORT_DATA_API)
	@GetMapping
	public ResponseEntity<TableDataDTO> getReports(String sortAttribute, String sortType, String pageSize, Long pageNo,
			 @RequestHeader("Authorization") String authorization,
			@RequestParam(name = "locale") String locale)
			throws FileManagerException, ApI18nL10NInvalidDataException, InvalidAttributeValueException, IOException

	{
		List<FileData> fileData;
		TableDataDTO dataDTO = new TableDataDTO();
		// Every response gets a fresh random 10-character id.
		dataDTO.setId(RandomString.make(10));
		int rowCount;
		try {
			fileData = fileManagerBipService.actionReadReportFolder();
			// rowCount is the size of the whole folder listing, not the number of rows returned
			// below.
			rowCount = getRowCount(fileData);
			dataDTO.setRowCount((long) rowCount);
		} catch (FileManagerException e) {
			// The first 19 characters of the exception message, the length of FILE_DOES_NOT_EXIST,
			// are looked up as the key and the rest is appended, so
			// "FILE_DOES_NOT_EXISTreports/a.pdf" becomes the localized text plus " reports/a.pdf".
			// A null message makes substring throw NullPointerException, and one shorter than 19
			// characters makes it throw StringIndexOutOfBoundsException, instead of the
			// FileManagerException.
			String error = "FILE_DOES_NOT_EXIST";
			String message = appSettingService.getLocaleMessage(locale, null, null,
					e.getMessage().substring(0, error.length()));
			LOG.trace(e.getMessage(), e);
			throw new FileManagerException(message + " " + e.getMessage().substring(error.length()));
		}
		// This looks up the user's stored table preference under mypreferencesetting and passes
		// it, together with the sort and paging inputs, to getFileRowData, which builds the rows
		// from the full listing.
		String mypreferencesetting = userPreferenceService.getTableUserPreference(MY_PREFERENCE_SETTING);
		dataDTO.setRows(dataConversionService.getFileRowData(fileData, sortAttribute, sortType, pageSize, pageNo,
				mypreferencesetting, true, locale));
		return new ResponseEntity<>(dataDTO, HttpStatus.OK);

	}


	/**
	 * download zip file
	 *
	 * @param model
	 * @param req
	 * @param resp
	 * @param path
	 * @throws ApI18nL10NInvalidDataException 
	 */
	@PreAuthorize("hasAnyAccess('DOWNLOAD_REPORT')")
	@PostMapping(value = "/download")
	public void downloadReports(ModelMap model, HttpServletRequest req, HttpServletResponse resp,
			@RequestBody List<String> path, @RequestHeader("Authorization") String authorization, 
			@RequestParam(name = "locale") final String locale) throws ApI18nL10NInvalidDataException,
			FileManagerException {

		// Headers are set before the body is opened, because once zip bytes reach the response its
		// headers can no longer change.
		resp.setHeader("Content-Description", "File Transfer");
		resp.setHeader("'Pragma: public'", "public");
		resp.setHeader("Expires", "0");
		resp.setHeader("Cache-Control", "must-revalidate, post-check=0, pre-check=0");
		File reportFile;
		try {
			List<File> reportfiles = new ArrayList<>();
			 for (int i = 0; i < path.size(); i++) {
				 reportFile =fileManagerBipService.actionDownloadReport(path.get(i));
				 reportfiles.add(reportFile);
			  }
			// the files are resolved before the answer is started, so a missing one is answered as an error
			try (ZipOutputStream zos = new ZipOutputStream(resp.getOutputStream())) {
			// Level 1 favours speed over compression ratio.
			zos.setLevel(1);
			 
			// With an empty path list nothing is added and path.get(0) is never reached, so the
			// zip has no entries and no content type or disposition header is set.
			if (!ObjectUtils.isEmpty(reportfiles)) {
				// One 1 MiB buffer is reused for every entry.
				byte[] buffer = new byte[1048576];
				// The first path's last character is dropped before getBaseName, so a first path
				// of reports/run1/ is passed as reports/run1, and the zip is named after the first
				// selection only.
				String zipFileName = FileUtils
						.getBaseName(path.get(0).substring(0, path.get(0).length() - 1)) + ".zip";
				String mimeType = FileManagerUtils.mimetypes.get("zip");
				resp.setContentType(mimeType);
				resp.setHeader("Content-Disposition", "attachment; filename=\"" + zipFileName + "\"");
				
				for (int i = 0; i < reportfiles.size(); i++) {
					try (FileInputStream fis = new FileInputStream(reportfiles.get(i));) {
						// Entries are named by file name alone, so two selected files with the
						// same name in different folders make putNextEntry throw a ZipException
						// for the duplicate entry, which the catch below handles as an
						// IOException.
						ZipEntry ze = new ZipEntry(reportfiles.get(i).getName());
						zos.putNextEntry(ze);
						int length;
						// read returns -1 at end of file, which ends the loop, and each chunk is
						// written with its actual length.
						while ((length = fis.read(buffer)) >= 0) {
							zos.write(buffer, 0, length);
						}
						zos.closeEntry();
					}
				}
			}
			}
		} catch (FileManagerException|IOException e) {
			// Only a message that starts with FILE_DOES_NOT_EXIST has that key looked up and
			// stripped from the detail; any other message keeps its full text as the detail, and a
			// null message becomes the text "null".
			String error = "FILE_DOES_NOT_EXIST";
			// an I/O error while zipping carries no message key; its whole message is the detail
			String detail = String.valueOf(e.getMessage());
			String key = detail.startsWith(error) ? error : "";
			String message = appSettingService.getLocaleMessage(locale, null, null, key);
			LOG.trace(e.getMessage(), e);
			throw new FileManagerException(message + " " + detail.substring(key.length()));
		}
	
	}
	
	 /**
     * delete selected report entity
     *
     * @param path path to delete report entity
     *
     * @return http status code
     * @throws ApI18nL10NInvalidDataException
     * @throws FileManagerException
     */
	@PreAuthorize("hasAnyAccess('DELETE_REPORT')")
	@DeleteMapping(value = "/delete")
	public ResponseEntity<ApResponseDTO> deleteReports(@RequestBody List<String> path,
	        @RequestHeader("Authorization") String authorization,
	        @RequestParam(name = "locale") final String locale)
	        throws ApI18nL10NInvalidDataException, FileManagerException {

	    ApResponseDTO responseDTO = new ApResponseDTO();
	    int failedCount = 0;
	    // Each path is attempted on its own: a FileManagerException is logged and counted, and the
	    // loop goes on with the next path.
	    for (String deletePath : path) {
	        try {
	        	fileManagerBipService.actionDeleteReport(deletePath);	            
	        } catch (FileManagerException e) {
	            LOG.error("Exception occurred while deleting report path: {}. Error: {}", deletePath, e.getMessage());
	            failedCount++;
	        }
	    }

	    // The outcome follows from the counts: all succeeded gives 200, some gives 206 and none
	    // gives 412, so 3 paths with 1 failure give a successCount of 2 and a 206. An empty list
	    // makes total and successCount both 0, which counts as full success.
	    int total = path.size();
	    int successCount = total - failedCount;

	    if (successCount == total) {
	        responseDTO.setStatus(HttpStatus.OK);
	        String msg = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, REPORTS_SUCCESS_DELETED);
	        responseDTO.setMessage(msg);
	        return ResponseEntity.ok(responseDTO);
	    } else if (successCount > 0) {
	        responseDTO.setStatus(HttpStatus.PARTIAL_CONTENT);
	        String msg = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, SOME_REPORTS_DELETED);
	        responseDTO.setMessage(msg);
	        return ResponseEntity.status(HttpStatus.PARTIAL_CONTENT).body(responseDTO);
	    } else {
	        responseDTO.setStatus(HttpStatus.PRECONDITION_FAILED);
	        String msg = appSettingService.getLocaleMessage(locale, null, DEFAULT_SUB_CATEGORY, REPORTS_DELETION_FAILED);
	        responseDTO.setMessage(msg);
	        return ResponseEntity.status(HttpStatus.PRECONDITION_FAILED).body(responseDTO);
	    }
	}
	
	
	 /**
     * Returns row count based on datatype.
     *
     * @param list List of data types
     *
     * @return row count.
     */
	private static <T> int getRowCount(List<T> list) {
		// Null and empty lists both give 0.
		int count = 0;
		if (list != null && !list.isEmpty()) {
			count = list.size();
		}
		return count;

	}
	
	 /**
     * check the path existence
     *
     * @param updatedPath
     * @return boolean value 
     */
	private boolean checkPathExistence(String updatedPath) {
		
		// File.exists resolves a relative path against the server process's working directory, and
		// it is true for regular files as well as directories.
		File file = new File(updatedPath);
		return file.exists();
	}
}
