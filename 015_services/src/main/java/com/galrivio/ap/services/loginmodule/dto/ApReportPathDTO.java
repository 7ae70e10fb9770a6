/*
 * Holds a path and an alert message as plain mutable fields with getters and setters, without any
 * validation.
 */
package com.galrivio.ap.services.loginmodule.dto;

public class ApReportPathDTO {
	
	private String path;
	private String alertMessage;
	
	
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public String getAlertMessage() {
		return alertMessage;
	}
	public void setAlertMessage(String alertMessage) {
		this.alertMessage = alertMessage;
	}
	
}
