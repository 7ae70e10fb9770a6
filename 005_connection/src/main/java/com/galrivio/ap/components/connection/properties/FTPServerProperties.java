/*
 * Binds FTP server settings from ftpServerConfig.properties on the classpath into plain string
 * fields using Spring placeholders. Port, connection limit and idle time stay as raw strings, so
 * callers must parse them. Only the home directory can be replaced after binding.
 */
package com.galrivio.ap.components.connection.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource("classpath:properties/ftpServerConfig.properties")
public class FTPServerProperties {

	/**
	 * None of these placeholders has a default, so a missing key stops the bean from being
	 * created.
	 */
	@Value("${ftp.userid}")
	private String ftpUserId;

	@Value("${ftp.password}")
	private String ftpPassword;

	@Value("${ftp.port}")
	private String ftpPort;

	@Value("${ftp.maxconn}")
	private String ftpMaxConn;

	@Value("${ftp.homedir}")
	private String ftpHomeDir;
	
	@Value("${ftp.maxidletime}")
	private String maxIdleTime;
	
	public String getFtpUserId() {
		return ftpUserId;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public String getFtpPort() {
		return ftpPort;
	}

	public String getFtpMaxConn() {
		return ftpMaxConn;
	}

	public String getFtpHomeDir() {
		return ftpHomeDir;
	}

	public String getMaxIdleTime() {
		return maxIdleTime;
	}
	
	public void setFtpHomeDir(String homeDirectory) {
		this.ftpHomeDir = homeDirectory;
	}

	

}
