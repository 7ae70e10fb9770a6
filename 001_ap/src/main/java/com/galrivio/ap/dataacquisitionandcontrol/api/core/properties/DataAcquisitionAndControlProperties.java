/*
 * Spring configuration bean filled by setter injection from
 * properties/dataacquisitionandcontrol.properties with FTP backlog and polling settings, thread
 * pool sizes for three intake paths, a per-message processing warning limit and a statistics
 * logging frequency. No placeholder has a default, so each key must be present. Callers reach it
 * through PropertyLoader. FtpFileDataAcquisitionThread sizes its media pool and times its polls
 * from here, and ADataParseAndStoreThread checks processing time against the warning limit.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.properties;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;

@Configuration
@PropertySource(value = { "classpath:properties/dataacquisitionandcontrol.properties" })
public class DataAcquisitionAndControlProperties {

	/**
	 * WARNING Limit (Unit: Number of files)
	 */
	private int ftpFileBacklogWarningLogLimit;

	/**
	 * WARNING Limit Check Frequency (Unit: Milliseconds)
	 */
	private int ftpFileBacklogWarningcheckfrequency;

	/**
	 * FTP File Polling Frequency (Unit: Milliseconds)
	 */
	private int ftpServerFilesPollingFrequencyInMs;

	/**
	 * DataParseAndStore Thread Count for FTP implementation
	 */
	private int maxThreadPoolSizeForFTP;

	/**
	 * DataParseAndStore Thread Count for TCP implementation
	 */
	private int maxThreadPoolSizeForTCP;

	/**
	 * DataParseAndStore Thread Count for WSPublisher implementation
	 */
	private int maxThreadPoolSizeForwsPublisher;

	/**
	 * DataParseAndStore Thread WARNING Limit (Unit: Milli Seconds)
	 */
	private int aDataParseAndStoreThreadLogWarningLimit;

	/**
	 * Frequency for logging DACQ health statistics
	 */
	private int logDacqStatisticsFrequency;

	// The unit is a count of files. The Count-suffixed getter and the plain getter below both
	// return this same field.
	@Value("${dataacqandctrl.ftp.filebacklog.warning.threshold}")
	public final void setFtpFileBacklogWarningLogLimit(int ftpFileBacklogWarningLogLimit) {
		this.ftpFileBacklogWarningLogLimit = ftpFileBacklogWarningLogLimit;
	}

	// The value is in milliseconds. getFtpFileBacklogWarningcheckfrequencyInMs and
	// getFtpFileBacklogWarningcheckfrequency both return it.
	@Value("${dataacqandctrl.ftp.filebacklog.warning.checkfrequency}")
	public final void setFtpFileBacklogWarningcheckfrequency(int ftpFileBacklogWarningcheckfrequency) {
		this.ftpFileBacklogWarningcheckfrequency = ftpFileBacklogWarningcheckfrequency;
	}

	// Used as the sleep in milliseconds between polls of the FTP pick-up directory. For example,
	// 2000 gives one XML-then-JPG pass about every two seconds, plus the time the pass itself
	// takes.
	@Value("${dataacqandctrl.ftp.filebacklog.polling.frequency}")
	public final void setFtpServerFilesPollingFrequencyInMs(int ftpServerFilesPollingFrequencyInMs) {
		this.ftpServerFilesPollingFrequencyInMs = ftpServerFilesPollingFrequencyInMs;
	}

	// Fixed number of threads in the FTP media executor. Each JPG file found in one poll becomes
	// one task for that executor.
	@Value("${dataacqandctrl.ftp.threadpoolsize.maxthreads}")
	public final void setMaxThreadPoolSizeForFTP(int maxThreadPoolSizeForFTP) {
		this.maxThreadPoolSizeForFTP = maxThreadPoolSizeForFTP;
	}

	@Value("${dataacqandctrl.tcp.threadpoolsize.maxthreads}")
	public final void setMaxThreadPoolSizeForTCP(int maxThreadPoolSizeForTCP) {
		this.maxThreadPoolSizeForTCP = maxThreadPoolSizeForTCP;
	}

	@Value("${dataacqandctrl.wspublisher.threadpoolsize.maxthreads}")
	public final void setMaxThreadPoolSizeForwsPublisher(int maxThreadPoolSizeForwsPublisher) {
		this.maxThreadPoolSizeForwsPublisher = maxThreadPoolSizeForwsPublisher;
	}

	// Compared with the processing time in whole milliseconds; the warning is logged only when
	// that time is strictly greater.
	@Value("${dataacqandctrl.dataparseandstorethread.executiontime.warning.limit}")
	public final void setaDataParseAndStoreThreadLogWarningLimit(int aDataParseAndStoreThreadLogWarningLimit) {
		this.aDataParseAndStoreThreadLogWarningLimit = aDataParseAndStoreThreadLogWarningLimit;
	}

	@Value("${dataacqandctrl.log.health.statistics.frequency}")
	public final void setLogDacqStatisticsFrequency(int logDacqStatisticsFrequency) {
		this.logDacqStatisticsFrequency = logDacqStatisticsFrequency;
	}

	public int getFtpFileBacklogWarningLogLimitCount() {
		return ftpFileBacklogWarningLogLimit;
	}

	public int getFtpFileBacklogWarningcheckfrequencyInMs() {
		return ftpFileBacklogWarningcheckfrequency;
	}

	public int getFtpServerFilesPollingFrequencyInMs() {
		return ftpServerFilesPollingFrequencyInMs;
	}

	public int getMaxThreadPoolSizeForFTP() {
		return this.maxThreadPoolSizeForFTP;
	}

	public int getMaxThreadPoolSizeForTCP() {
		return this.maxThreadPoolSizeForTCP;
	}

	public int getMaxThreadPoolSizeForwsPublisher() {
		return this.maxThreadPoolSizeForwsPublisher;
	}

	public final int getFtpFileBacklogWarningLogLimit() {
		return ftpFileBacklogWarningLogLimit;
	}

	public final int getFtpFileBacklogWarningcheckfrequency() {
		return ftpFileBacklogWarningcheckfrequency;
	}

	public final int getaDataParseAndStoreThreadLogWarningLimit() {
		return aDataParseAndStoreThreadLogWarningLimit;
	}

	public final int getLogDacqStatisticsFrequency() {
		return logDacqStatisticsFrequency;
	}

	
}
