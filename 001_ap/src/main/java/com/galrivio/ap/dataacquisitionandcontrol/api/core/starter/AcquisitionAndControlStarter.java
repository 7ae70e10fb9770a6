/*
 * Starts the data acquisition inputs once Spring has built this singleton. It first checks that
 * parser and parse-and-store implementations exist as prototype beans. It then brings up, as
 * configured, an FTP server with a backlog monitor and a file acquisition thread, a Modbus TCP
 * client and a SIG200 REST client with named pollers, one TCP listener thread per port, and a set
 * number of parse-and-store worker threads. Pollers are built during setup but started only after
 * the workers are running. A scheduled task logs queue and counter statistics, and two
 * property-guarded bean methods add a REST controller and an MQTT subscriber.
 */
package com.galrivio.ap.dataacquisitionandcontrol.api.core.starter;

import com.galrivio.ap.commons.util.LRUCache;
import com.galrivio.ap.components.connection.incoming.queue.DebugCounters;
import com.galrivio.ap.components.connection.incoming.queue.IncomingDataQueueClass;
import com.galrivio.ap.components.connection.modbus.ModbusClientTCP;
import com.galrivio.ap.components.connection.sig200.IOLinkClientREST;
import com.galrivio.ap.components.connection.socket.ftp.server.FTPServer;
import com.galrivio.ap.components.connection.utils.IPoller;
import com.galrivio.ap.components.webservice.websocket.server.model.SessionObject;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.ADataParseAndStoreThread;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.IFtpUsersRepository;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.exception.NoImplementationFoundException;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.exception.NotAnnotatedPrototypeException;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.executer.FtpFileDataAcquisitionThread;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.PropertyLoader;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.properties.Sig200ConnectionProperties;
import com.galrivio.ap.dataacquisitionandcontrol.api.core.util.PDIListener;
import com.galrivio.ap.dataacquisitionandcontrol.api.mqtt.MqttSubscriber;
import com.galrivio.ap.dataacquisitionandcontrol.api.parser.IDataParser;
import com.galrivio.ap.dataacquisitionandcontrol.api.rest.HttpConnectionController;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Scope;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@Scope("singleton")
public class AcquisitionAndControlStarter {

	private static final String COMMA = ",";
    private static final String COLON = ":";

	private static final Logger LOGGER = LoggerFactory.getLogger(AcquisitionAndControlStarter.class);
	protected static final Logger DACQ_STATS_LOGGER = LoggerFactory.getLogger("DacqStatsLogger");

	/**
	 * Filled by processTCPMessages with one entry per worker that started, and handed out by
	 * getDataParseAndStoreThreads.
	 */
	List<ADataParseAndStoreThread> dataParseAndStoreThreads = new ArrayList<>();

	@Autowired
	TaskScheduler scheduler;

	@Autowired
	private ApplicationContext appContext;

	@Autowired(required = false)
	private IFtpUsersRepository ftpUsersrepository;

	@Autowired(required = false)
	ConcurrentMap<String, SessionObject> sessionMap;

	/**
	 * Defaults to true when the property is absent; when false, setupTcpServerSocketConnections
	 * logs the ports but starts no listener.
	 */
	@Value("${tcp.server.enable:true}")
	private boolean runByDefault;

	private  ModbusClientTCP modbusClient;

	private  IOLinkClientREST sig200RestClient;

	/**
	 * Assigned only after a successful Modbus connect, so it stays null when the connection fails
	 * and startAllPollers then only logs a warning.
	 */
	private Map<String, IPoller> modbusPollerMap;

	private Map<String, IPoller> sig200PollerMap;

	/**
	 * Private, so instances come only from the container, which calls the constructor
	 * reflectively.
	 */
	private AcquisitionAndControlStarter(){
		LOGGER.debug("Acquisition and control starter is initialized");
	}

	@PostConstruct
	private  void init(){
		startUpDacq();

		// The configured value is used only above 100 ms, otherwise 15000: a setting of 50 gives
		// 15000, a setting of 500 gives 500. The delay is counted from the end of one logging run
		// to the start of the next.
		int frequency;
		if(PropertyLoader.getDataAcquisitionAndControlProperties().getLogDacqStatisticsFrequency()>100) {
			frequency = PropertyLoader.getDataAcquisitionAndControlProperties().getLogDacqStatisticsFrequency();
		}
		else
			frequency = 15000;
		scheduler.scheduleWithFixedDelay(this::logDacqDataStatistics, frequency);
	}

	/**
	 * The bean check runs first, so a missing or non-prototype implementation throws out of init
	 * and no socket or thread has been started yet.
	 */
	private void startUpDacq() {
		checkInterfaceAbstractClassBean();
		LOGGER.info("Starting up Data Acquisition & Control Operations");

		if(PropertyLoader.getConnectionProperties().isEnableFtpServer()) {
			setupFTPServerSocketConnections();
		}

		if (PropertyLoader.getModbusConnectionProperties().isEnabled()) {
			setupModbusTCPClient();
		}

		if (PropertyLoader.getSig200ConnectionProperties().isEnabled()) {
			System.out.println("Setting up SIG Client");
			setupSig200RestClient();
		}

		setupTcpServerSocketConnections();
		// starting processing of incoming TCP messages
		int threadPoolSize = PropertyLoader.getDataAcquisitionAndControlProperties().getMaxThreadPoolSizeForTCP();
		// Each pass starts one worker, so a pool size of zero or less starts none.
		for(int i=0;i<threadPoolSize;i++){
			processTCPMessages();
		}

		// start pollers
		if (PropertyLoader.getModbusConnectionProperties().isEnabled()) startAllPollers(modbusPollerMap);
		// The SIG200 map is always created during setup because that client has no connect step.
		if (PropertyLoader.getSig200ConnectionProperties().isEnabled()) startAllPollers(sig200PollerMap);
	}

	private void setupModbusTCPClient() {
		modbusClient = new ModbusClientTCP(PropertyLoader.getModbusConnectionProperties().getMasterip());
		try {
			modbusClient.connect();
		} catch (Exception e) {
			LOGGER.error("ModbusTCP is enabled, but couldn't connect to IO-Link Master!", e);
			// Returning here also skips creating modbusPollerMap.
			return; // need to return here, otherwise we can't setup pollers
		}
		modbusPollerMap = LRUCache.create(20);
		Map<String, String> pollers = PropertyLoader.getModbusConnectionProperties().getPollers();
		for (Map.Entry<String ,String> poller : pollers.entrySet()) {
			// Each value has the form address:count:delay, e.g. "1000:4:500" polls 4 registers
			// from address 1000 every 500. Fewer than three parts, or a non-numeric part, throws
			// out of startup.
			String[] pollerInfo = poller.getValue().split(":");
			createModbusPoller(poller.getKey(), Integer.parseInt(pollerInfo[0]), Integer.parseInt(pollerInfo[1]), Integer.parseInt(pollerInfo[2]));
		}
	}

	/**
	 * Registered only when rest.endpoint.enable is "true"; if the property is absent there is no
	 * controller.
	 */
	@Bean
    @ConditionalOnProperty(value = "rest.endpoint.enable", havingValue = "true", matchIfMissing = false)
	private HttpConnectionController setupRESTEndpoint() {
		System.out.println("Setting up REST Endpoint");
		return new HttpConnectionController();
	}

	/**
	 * Only the broker URL, topic (OBJECT_DATA), QoS (0) and client id have defaults. The
	 * credential, reconnect, wait and keystore placeholders must resolve whenever this bean is
	 * enabled.
	 */
	@Bean
	@ConditionalOnProperty(value = "mqtt-object-input.enabled", havingValue = "true", matchIfMissing = false)
	private MqttSubscriber setupMqttSubscriber(@Value("${mqtt-object-input.broker.url:}") String url,
										   @Value("${mqtt-object-input.message.topic:OBJECT_DATA}") String topic,
										   @Value("${mqtt-object-input.message.qos:0}") int qos,
										   @Value("${mqtt-object-input.id:object_data_input}") String id,
										   @Value("${mqtt-object-input.broker.username}") String username,
										   @Value("${mqtt-object-input.broker.password}") char[] password,
										   @Value("${mqtt-object-input.reconnect}") boolean reconnect,
										   @Value("${mqtt-object-input.connect-wait}") int connectWait,
										   @Value("${keystore.path}") String ksPath,
										   @Value("${keystore.pass}") String ksPass) {
		return new MqttSubscriber(url, topic, qos, id, username, password, reconnect, connectWait, ksPath, ksPass);
	}

	/**
	 * A null poller from the client leaves the map unchanged and returns false. A repeated device
	 * name replaces the earlier map entry without stopping it.
	 */
	protected boolean createModbusPoller(String deviceName, int address, int count, int delayBetweenPolls) {
		IPoller poller = modbusClient.createDevicePoller(address, (short) count, delayBetweenPolls);
		if (poller != null) {
			poller.addPropertyChangeListener(new PDIListener(deviceName));
			modbusPollerMap.put(deviceName, poller);
			return true;
		}
		return false;
	}

	private void setupSig200RestClient() {
		Sig200ConnectionProperties props = PropertyLoader.getSig200ConnectionProperties();
		sig200RestClient = new IOLinkClientREST(props.getIp(), props.getPort(), props.getProtocol());
		sig200PollerMap = LRUCache.create(20);
		Map<String, String> pollers = props.getPollers();
		for (Map.Entry<String ,String> poller : pollers.entrySet()) {
			// Values have the form port:delay, e.g. "2:1000" polls port 2 every 1000.
			String[] pollerInfo = poller.getValue().split(":");
			createSig200Poller(poller.getKey(), Integer.parseInt(pollerInfo[0]), Integer.parseInt(pollerInfo[1]));
		}
	}

	protected boolean createSig200Poller(String deviceName, int port, int delayBetweenPolls) {
		IPoller poller = sig200RestClient.createDevicePoller(port, delayBetweenPolls);
		if (poller != null) {
			poller.addPropertyChangeListener(new PDIListener(deviceName));
			sig200PollerMap.put(deviceName, poller);
			return true;
		}
		return false;
	}

	/**
	 * Returns false for a null or unknown name; otherwise the poller leaves the given map and is
	 * stopped.
	 */
	protected boolean removePoller(String deviceName, Map<String, IPoller> pollerMap) {
		if (deviceName != null) {
			IPoller removedPoller = pollerMap.remove(deviceName);
			if (removedPoller != null) {
				removedPoller.stopPolling();
				return true;
			}
		}
		return false;
	}

	/**
	 * Each poller gets its own thread, named "<poller class>-<device>-poller", and startPolling is
	 * called after that thread starts.
	 */
	protected void startAllPollers(Map<String, IPoller> pollerMap) {
		if (pollerMap != null) {
			pollerMap.forEach((deviceName, poller) -> {
					if (deviceName != null && poller != null) {
                        Thread pollerThread = new Thread(poller);
                        pollerThread.setName(poller.getClass().getSimpleName() + "-" + deviceName + "-poller");
                        pollerThread.start();
						poller.startPolling();
						System.out.println("Starting SIG Poller - " + pollerThread.getName());
					}
			});
		} else {
			LOGGER.warn("No pollers started as poller map is empty");
		}
	}

	/**
	 * Unlike startAllPollers, this and the two methods below do not check for a null map, so
	 * passing the map of a disabled or unconnected client throws NullPointerException.
	 */
	protected void pauseAllPollers(Map<String, IPoller> pollerMap) {
		pollerMap.forEach((deviceName, poller) -> {
				if (deviceName != null && poller != null) poller.pausePolling();
		});
	}

	protected void resumeAllPollers(Map<String, IPoller> pollerMap) {
		pollerMap.forEach((deviceName, poller) -> {
				if (deviceName != null && poller != null) poller.resumePolling();
		});
	}

	protected void stopAllPollers(Map<String, IPoller> pollerMap) {
		pollerMap.forEach((deviceName, poller) -> {
				if (deviceName != null && poller != null) poller.stopPolling();
		});
	}

	/**
	 * Requires at least one bean of each type, all prototype-scoped. processTCPMessages asks for a
	 * fresh instance per worker, and explicit getBean arguments only apply when a new instance is
	 * created.
	 */
	private void checkInterfaceAbstractClassBean() {
		String[] dataParseAndStoreThreadBeanNames =
				appContext.getBeanNamesForType(ADataParseAndStoreThread.class);
		String[] dataParserBeanNames =
				appContext.getBeanNamesForType(IDataParser.class);
		if(dataParseAndStoreThreadBeanNames.length>0 &&
				dataParserBeanNames.length>0) {
			for (String name : dataParseAndStoreThreadBeanNames) {
				if(!appContext.isPrototype(name)) {
					throw new NotAnnotatedPrototypeException("The implementation of dataParseAndStoreThread or IDataParser" +
							" should be annotated with prototype!");
				}
			}
			for (String name : dataParserBeanNames) {
				if(!appContext.isPrototype(name)) {
					throw new NotAnnotatedPrototypeException("The implementation of dataParseAndStoreThread or IDataParser" +
							" should be annotated with prototype!");
				}
			}
		}else {
			throw new NoImplementationFoundException("no bean found for implementation of dataParseAndStoreThread or IDataParser");
		}
	}

	/**
	 * Builds one worker from a new parser bean and runs it on its own thread. More than one
	 * IDataParser bean without a primary gives a BeansException, which is only logged, so that
	 * worker is skipped. An Error is logged and rethrown, which aborts init.
	 */
	private void processTCPMessages() {			try {
		ADataParseAndStoreThread dataParseAndStoreThreadImpl = appContext.getBean(ADataParseAndStoreThread.class,
				appContext.getBean(IDataParser.class));
		dataParseAndStoreThreads.add(dataParseAndStoreThreadImpl);
		new Thread(dataParseAndStoreThreadImpl).start();
		} catch (BeansException be) {
			if(LOGGER.isErrorEnabled()) LOGGER.error("error while creating bean" , be);
		} catch(Exception e) {
			if(LOGGER.isErrorEnabled()) LOGGER.error("Encountered Exception {}", e.getMessage(), e);
		} catch(Error err) {
			if(LOGGER.isErrorEnabled()) LOGGER.error("Encountered Error {}", err.getMessage(), err);
			throw err;
		}
	}

	private void setupTcpServerSocketConnections() {
		String ports = PropertyLoader.getConnectionProperties().getTcpServerPorts();
		// Ports are not trimmed: "5000,5001" starts two listeners, but "5000, 5001" fails to parse
		// " 5001", which is logged and skipped.
		String[] portsArr = ports.split(",");
		if(LOGGER.isInfoEnabled()) LOGGER.info("Strating TCP Socket listner on ports(s) to listen to data: {}", ports);
		if(runByDefault) {
			for(String port:portsArr) {
				int portnum = 0;
				try {
					portnum=Integer.parseInt(port);
				}catch(NumberFormatException e) {
					if(LOGGER.isErrorEnabled()) LOGGER.error("Failed to start TCP Listner on port # " + port, e.getMessage(), e);
					continue;
				}
				new Thread(new ConnectionStarterThread(portnum)).start();
				if(LOGGER.isInfoEnabled()) LOGGER.info("STARTED TCP Socket listener on ports(s) to listen to data: {}",portnum);
			}
		}
	}

	/**
	 * The user list is set on FTPServer before connect. The monitor thread and the acquisition
	 * thread then share the same ftpserver instance.
	 */
	private void setupFTPServerSocketConnections() {

		FTPServer ftpserver = new FTPServer();

		FTPServer.setFtpUsers(ftpUsersrepository.getAllFtpUsers());
		ftpserver.connect();

		class FTPServerThread extends Thread {

			@Override
			public void run() {
				setName("FTPServerThread");
				// Runs forever; an interrupt during sleep is only logged and the loop goes on.
				while(true) {
					monitor();

					try {
						sleep(PropertyLoader.getDataAcquisitionAndControlProperties().getFtpFileBacklogWarningcheckfrequencyInMs());
					} catch (InterruptedException e) {
						if(LOGGER.isErrorEnabled())
							LOGGER.error("InterruptedException encounted while sleeping:",e);
					}

				}
			}

			private void monitor(){
				// The home directory comes from the components' PropertyLoader, while the warning
				// limit comes from this package's PropertyLoader. When the number of files under
				// it exceeds the limit, a warning is logged and each path is logged at debug
				// level.
				List<File> files =  ftpserver.getAllFiles(com.galrivio.ap.components.connection.properties.PropertyLoader.getFTPServerProperty().getFtpHomeDir());
				if(LOGGER.isWarnEnabled() && files.size() > PropertyLoader.getDataAcquisitionAndControlProperties().
						getFtpFileBacklogWarningLogLimitCount()) {
					LOGGER.warn("FTP File backlog count warning: {}",files.size());
					LOGGER.debug("Files in the backlog");
					if(LOGGER.isDebugEnabled())
						for (File file : files) {
							LOGGER.debug(file.getAbsolutePath());
					}
				}
			}
		}
		FTPServerThread ftpServerThread = new FTPServerThread();
		ftpServerThread.start();
		if(LOGGER.isInfoEnabled()) LOGGER.info("STARTED FTP server");
		if(LOGGER.isInfoEnabled()) LOGGER.info("STARTING FTP server Daemon");
		new Thread(new FtpFileDataAcquisitionThread(ftpserver)).start();
		if(LOGGER.isInfoEnabled())LOGGER.info("STARTED FTP server Daemon");
	}

	/**
	 * Runs on a scheduler thread and renames it. The counters are copied into a new HashMap before
	 * they are iterated, and each one is appended as " key = value,". UPTIME is the current epoch
	 * second minus getUptimeSince, e.g. 1000 - 400 = 600. Instant.now is read twice, so the two
	 * values can differ.
	 */
	public void logDacqDataStatistics(){
		Thread.currentThread().setName("DACQ-DEBUG-Status-logging");
		if(DACQ_STATS_LOGGER.isInfoEnabled()) {
			Map<String,Long> statMap = new HashMap<>(DebugCounters.getCountsMap());
			StringBuilder sb = new StringBuilder("");
			if(statMap.size()>0) {
				for (Map.Entry<String, Long> entry : statMap.entrySet()) {
					sb.append(" ").append(entry.getKey()).append(" = ").append(entry.getValue()).append(",");
				}
			}

			DACQ_STATS_LOGGER.info("{}, UPTIME = {}, ENQ = {}, DEQ = {}, Q-Size = {}, Q-Capacity = {},{}",Instant.now().getEpochSecond(),
					Instant.now().getEpochSecond() -DebugCounters.getUptimeSince(),
					DebugCounters.getEnqueueCount(),
					DebugCounters.getDequeueCount(),
					IncomingDataQueueClass.queueSize(),
					IncomingDataQueueClass.queueCapacity(),
					sb
			);
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ADataParseAndStoreThread> getDataParseAndStoreThreads(){
		return dataParseAndStoreThreads;
	}
}
