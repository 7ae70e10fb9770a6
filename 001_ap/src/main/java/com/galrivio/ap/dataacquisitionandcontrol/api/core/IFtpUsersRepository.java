package com.galrivio.ap.dataacquisitionandcontrol.api.core;

import java.util.Map;

/**
 * Interface for accessing all Ftp users
 */
public interface IFtpUsersRepository {

	/**
	 * Returns every FTP user known to the repository as a string-to-string map.
	 */
	Map<String, String> getAllFtpUsers();
}
