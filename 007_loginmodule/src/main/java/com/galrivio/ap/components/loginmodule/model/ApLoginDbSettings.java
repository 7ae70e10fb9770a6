/*
 * Plain holder for the login module's database connection settings, filled through setters and
 * read through getters with no checks. The port is a primitive int, so it reads 0 until set.
 */
package com.galrivio.ap.components.loginmodule.model;

/**
 * The login module database settings (loginModuleComponent.db.*).
 */
public class ApLoginDbSettings {

	private String dbName;
	private String host;
	private int port;
	private String userName;
	private String password;

	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Leaves the password out.
	 */
	@Override
	public String toString() {
		// Lists every field except the password, so the object can be logged without exposing it.
		return "ApLoginDbSettings [dbName=" + dbName + ", host=" + host + ", port=" + port + ", userName=" + userName + "]";
	}
}
