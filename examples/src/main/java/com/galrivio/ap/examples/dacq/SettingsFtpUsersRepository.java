package com.galrivio.ap.examples.dacq;

import com.galrivio.ap.dataacquisitionandcontrol.api.core.IFtpUsersRepository;

import java.util.HashMap;
import java.util.Map;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * The product's FTP users: each {@code example.ftp.users.<name>=<password>} setting may log in to
 * the data acquisition FTP server, besides ftp.userid of ftpServerConfig.properties.
 */
@Component
@ConfigurationProperties(prefix = "example.ftp")
public class SettingsFtpUsersRepository implements IFtpUsersRepository {

	private final Map<String, String> users = new HashMap<>();

	public Map<String, String> getUsers() {
		return users;
	}

	@Override
	public Map<String, String> getAllFtpUsers() {
		return users;
	}
}
