/*
 * Replays a file of XML messages, one message per line, to a TCP server, or posts the file to an
 * HTTP URL when one is set. The outer class holds settings from its setters. sendFile starts one
 * SendFileRunnable thread per comma-separated tunnel name. Each thread connects a socket, sends
 * lines from the file or entries from the SimulatorData list, and rewrites each message through
 * reformatObjectData first. Threads copy the file name, delay, count and repeat flag when they are
 * created, but read the other settings, such as ipAddress, port, sortName and the reconnect flags,
 * from the shared outer object while they run. When timestamps are replaced, SA messages reuse the
 * time stored for an earlier objectdata message with the same oi value.
 */
package com.galrivio.ap.tools.svpprotocolsimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Reads in a text file and sends the contents to another program on the port and IP address 
 * specified in the parameters
 *
 */
public class SendXmlFile 
{
	/**
	 * Used for exception logs and for the per-message comma-separated warn lines written by
	 * sendMessageFromLoadedList.
	 */
	private static final Logger slf4jLogger = LoggerFactory.getLogger(SendXmlFile.class);
	
	private String ipAddress;
	private String sendFileName;
	private String httpPostUrl;
	/**
	 * Frame delimiters around a message: STX is written before it and ETX after it.
	 */
	private static final char STX = 0x02;
	private static final char ETX = 0x03;
	private String tunnelName;
	private String sortName;
	private String imageName;
	/**
	 * When true, reformatObjectData stamps the current time into the timestamp, tokenid and SA
	 * user message fields.
	 */
	private boolean replaceTimeStamps = true;

	/**
	 * Milliseconds between messages; the constructor sets the default of 25.
	 */
	private int nSendDelay;
	/**
	 * TCP port of the receiving server, read by every send thread together with ipAddress.
	 */
	private int nSendXmlPort = 2008;
	/**
	 * Seven-character form of tunnelName written into SA user messages; only setTunnelName sets
	 * it.
	 */
	private String saTunnelName;
	/**
	 * Together with alreadyReconnected, this allows one reconnect per SendXmlFile object. The
	 * first SocketException in any of its threads sets alreadyReconnected, and later ones are
	 * caught without a retry.
	 */
	private boolean isReconnectRequired = false;
	private boolean alreadyReconnected = false;
	/**
	 * Pause in milliseconds before the reconnect attempt.
	 */
	private long reconnectDelay = 100;
	
	/**
	 * Messages per pass per thread. Zero or less means no limit, so the default of -1 sends every
	 * line or list entry.
	 */
	private Integer sendCount = -1;
	private boolean wrapWithStxAndEtx = true;
	/**
	 * When true, each thread loops: after each pass it opens a new connection and resends from the
	 * start.
	 */
	private boolean repeat = false;
	/**
	 * When true, the content of every <bc> element is replaced by a fresh 64-character random
	 * string before sending.
	 */
	private boolean uniqueBarcodes = false;
	
	/**
	 * Characters that generateRandomBarcode picks from.
	 */
	private static final String VALID_BARCODE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789abcdefghijklmnopqrstuvxyz-_[]";
	
	public SendXmlFile()
	{
		tunnelName = "";
		sortName = "";
		nSendDelay = 25;
		ipAddress = "127.0.0.1";
		httpPostUrl = "";
	}

	/**
	 * Prints the settings for the chosen mode: the socket settings when no URL is set, otherwise
	 * only the URL.
	 */
	public void dumpSettings()
	{
		if(httpPostUrl.isEmpty())
		{
			if(tunnelName.isEmpty())
				System.out.printf("Tunnel name will not be changed\n");
			else
				System.out.printf("Tunnel name will be changed to %s\n", tunnelName);
			if(sortName.isEmpty())
				System.out.printf("Sort name will not be changed\n");
			else
				System.out.printf("Sort name will be changed to %s\n", sortName);

			if(replaceTimeStamps)
				System.out.printf("Time stamps will be replaced\n");
			else
				System.out.printf("Time stamps will not be replaced\n");
			System.out.printf("Send delay set to %d milliseconds\n", nSendDelay);
			System.out.printf("Server IP address set to %s\n", ipAddress);
			System.out.printf("Server port number set to %d\n", nSendXmlPort);
		}
		else
		{
			System.out.printf("HTTP Post URL set to %s\n", httpPostUrl);
		}
		System.out.printf("Send file name set to %s\n", sendFileName);
	}

	public void setUrl(String strUrl)
	{
		httpPostUrl = strUrl;
	}
	
	public void setPort(int nPort)
	{
		nSendXmlPort = nPort;
	}
	
	public void setTunnelName(String tunnelName)
	{
		// tunnelName may be a comma-separated list that sendFile splits into one thread per name;
		// saTunnelName is cut from the whole string.
		this.tunnelName = tunnelName;
		saTunnelName = tunnelName;
		// The SA tunnel name is always 7 characters: keep the last 7 or pad with blanks
		if (tunnelName.length() > 7)
		{
			// For a 10-character name ABCDEFGHIJ, len is 3 and the kept tail is DEFGHIJ; a
			// 2-character name AB becomes AB followed by five blanks.
			int len = (tunnelName.length() - 7);
			saTunnelName = tunnelName.substring(len);
		}
		if (saTunnelName.length() < 7)
		{
			saTunnelName = padString(saTunnelName, 7, ' ');
		}
	}
	
	public void setSortName(String sortName)
	{
		this.sortName = sortName;
	}

	public void setReplaceTimeStamps(boolean replaceTimeStamps)
	{
		this.replaceTimeStamps = replaceTimeStamps;
	}

	public void setDelay(int nSendDelay)
	{
		this.nSendDelay = nSendDelay;
	}

	public void setIpAddress(String ipAddress)
	{
		this.ipAddress = ipAddress;
	}

	public void setSendFilename(String fileName)
	{
		sendFileName = fileName ;
	}
	

	public Integer getSendCount()
	{
		return sendCount;
	}

	/**
	 * sendFile reads this when it creates the threads, so a change made afterwards does not reach
	 * threads already running.
	 */
	public void setSendCount(Integer sendCount)
	{
		this.sendCount = sendCount;
	}

	public void setIsReconnectRequired(boolean isReconnectRequired)
	{
		this.isReconnectRequired = isReconnectRequired;
	}

	public void setReconnectDelay(long reconnectDelay)
	{
		this.reconnectDelay = reconnectDelay;
	}

	public boolean isRepeat() {
		return repeat;
	}

	public void setRepeat(boolean repeat) {
		this.repeat = repeat;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName;
	}

	public boolean isWrapWithStxAndEtx()
	{
		return wrapWithStxAndEtx;
	}
	public void setWrapWithStxAndEtx(boolean wrapWithStxAndEtx)
	{
		this.wrapWithStxAndEtx = wrapWithStxAndEtx;
	}

	public boolean isUniqueBarcodes()
	{
		return uniqueBarcodes;
	}

	public void setUniqueBarcodes(boolean uniqueBarcodes)
	{
		this.uniqueBarcodes = uniqueBarcodes;
	}

	// Create a new thread for each tunnel name and have it send up to sendCount messages,
	// or post the file if an HTTP Post URL is set
	public void sendFile() throws IOException
	{
		String  sendFileStr = sendFileName;
		// An empty URL selects the TCP socket path. Any other value sends the file by HTTP POST
		// instead and starts no threads.
		if(httpPostUrl.isEmpty())
		{
			if (this.tunnelName.contains(","))
			{
				String[] strSplit = this.tunnelName.split(",");
				for (String systemName : strSplit)
				{
					// Blanks around each comma-separated name are trimmed, so "A, B" gives the
					// names A and B.
					systemName = systemName.trim();
					// Only send a message if a system name is defined, blank send nothing
					if (systemName.length() > 0)
					{
						SendFileRunnable runnable = new SendFileRunnable(sendFileStr, nSendDelay, sendCount, systemName, this.isRepeat());
						// Each thread is first named after the file; run renames it after the
						// system it simulates.
						Thread myThread = new Thread(runnable, sendFileName);
						myThread.start();
					}
				}
			}
			else
			{
				// A single or empty tunnel name still starts one thread; with an empty name
				// reformatObjectData leaves device names as they are.
				String systemName = this.tunnelName.trim();
				// Without a tunnel name the device names are not changed.
				{
					SendFileRunnable runnable = new SendFileRunnable(sendFileStr, nSendDelay, sendCount, systemName, this.isRepeat());
					Thread myThread = new Thread(runnable, sendFileName);
					// start returns at once and sendFile does not wait, so the thread keeps
					// sending after sendFile returns.
					myThread.start();
				}
				System.out.println("Finished all threads");
			}
		}
		else
		{
			URLConnectionReader urlReader = new URLConnectionReader();
			try {
				// Posts using the file name. Failures are printed and not rethrown, so sendFile
				// returns normally.
				urlReader.postSosaHttpMessage(httpPostUrl, sendFileStr); 
			}
			catch (Exception ex)
			{
				System.out.println(String.format("HTTP Post threw an exception: %s", ex.getMessage() ));
			}
		}
	}
	
	/**
	 * One send job: it connects, sends messages and optionally repeats. Its nSendDelay, sendCount
	 * and sendFileName fields shadow the outer fields of the same names and are fixed at
	 * construction, while the other settings are read live from the enclosing SendXmlFile.
	 */
	private class SendFileRunnable implements Runnable
	{
		int		nSendDelay;
		private boolean runThread=true;
		private boolean socketExceptionOccurred = false;
		int sendCount = -1;
		private String systemName = "";
		private Socket tcpClientSocket = null;
		private boolean endlessLoop = false;
		String sendFileName = "";
		/**
		 * Total messages sent by this runnable across all passes, unlike the per-pass nSent
		 * counters in the send methods.
		 */
		private int numSent = 0;
		/**
		 * Pairs the oi value of each objectdata message with the time stamped into it, so a later
		 * SA message carrying that oi can reuse the time; an entry is removed when it is matched.
		 */
		private FifoQueue oiFifoQueue = new FifoQueue(100);

		/**
		 * Each runnable owns its SimpleDateFormat, so threads do not share an instance of this
		 * non-thread-safe class.
		 */
		public SimpleDateFormat tokenIdTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		public SimpleDateFormat	formatHHMMSSMMM	 = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS ");

		SendFileRunnable(String fileName, int nSendDelay, int sendCount, String systemName, boolean repeat)
		{
			this.nSendDelay = nSendDelay;
			this.sendCount = sendCount;
			this.systemName = systemName;
			this.endlessLoop = repeat;
			this.sendFileName = fileName;
		}
		
		public boolean getSocketExceptionOccurred(){return socketExceptionOccurred;}
		
		@Override
		public void run()
		{
			do { // Repeat indefinitely if repeat flag is set
				// Named after systemName, or after the outer tunnelName when systemName is empty.
				Thread.currentThread().setName("Thread SVP-Simulator-System-" + (systemName != null && systemName.length() > 0 ? systemName : tunnelName));
				long start = System.currentTimeMillis();
				try
				{
					// A reconnect runs a new pass before the failed one has ended, so that pass's
					// socket is closed here.
					if (tcpClientSocket != null)
						tcpClientSocket.close();
					// Proxy.NO_PROXY makes the socket connect directly and ignore any JVM-wide
					// SOCKS proxy setting.
					tcpClientSocket = new Socket(Proxy.NO_PROXY);
	 				System.out.println(String.format("Connecting to port %d on %s", nSendXmlPort, ipAddress ));

	 				InetSocketAddress theAddress = new InetSocketAddress(ipAddress, nSendXmlPort);
					System.out.println(String.format("Connected to port %d on %s", nSendXmlPort, ipAddress ));
					tcpClientSocket.connect(theAddress);
					System.out.println("tcpClientSocketToString: " + tcpClientSocket.toString());

					// A linger of 3 seconds makes close wait up to that long for unsent data.
					// TCP_NODELAY turns off Nagle's algorithm, so each small frame goes out at
					// once instead of being batched.
					tcpClientSocket.setSoLinger(true, 3);
					tcpClientSocket.setKeepAlive(true);
					tcpClientSocket.setTcpNoDelay(true);
					
					// Send the preloaded message list if there is one, otherwise read the file
					if(SimulatorData.getSimulatorData() != null && SimulatorData.getSimulatorData().size() > 1)
					{
						sendMessageFromLoadedList(start);
					}
					else
					{
						sendMessageFromFile(start);
					}
					// In repeat mode the socket is closed at the end of the pass, and each pass of
					// the loop connects a new one.
					if(!endlessLoop)
					{
						// shutdownOutput sends any pending data followed by a normal TCP
						// end-of-stream to the server before the close.
						tcpClientSocket.shutdownInput();	
						tcpClientSocket.shutdownOutput();	
						tcpClientSocket.close();
						if(!runThread)
						{
							System.out.println("Send thread terminated by user");
						}
						else
						{
							System.out.println(Thread.currentThread().getName() + " - Send File Complete, numberSent: " + numSent);
						}
					}
				}
				catch(SocketException se)
				{
					// alreadyReconnected is an outer field, so all threads of this object share
					// the one reconnect.
					if(isReconnectRequired && !alreadyReconnected)
					{
						alreadyReconnected = true;
						try 
						{
							// An interrupt during the pause is ignored, and the reconnect goes
							// ahead.
							Thread.sleep(reconnectDelay);
						} 
						catch (InterruptedException e) 
						{
						}
						// The retry calls run recursively on the same thread, which starts a fresh
						// connection and pass. When it returns, the finally below and the loop
						// condition of this frame still run.
						run();
					}
				}
				catch(Exception e)
				{
					System.out.println(String.format("Send File Thread Exception: %s", e.getMessage()));
					slf4jLogger.error("Exception", e);
				}
				finally
				{
					try
					{
						// Closing a Socket that is already closed has no effect, so this adds
						// nothing after the close above; it does end the connection for passes
						// that threw or that run in repeat mode.
						tcpClientSocket.close();
					}
					catch (IOException e)
					{
					}
				}
			}while(endlessLoop);
		}

		/**
		 * Sends the send file line by line over the connected socket.
		 * @param start
		 * @throws IOException
		 */
		private void sendMessageFromFile(long start) throws IOException
		{
			// nSent counts this pass only and drives both the sendCount limit and the rate printed
			// below.
			int nSent = 0;
			OutputStreamWriter wr = new OutputStreamWriter(tcpClientSocket.getOutputStream());
			File inputFile = new File(sendFileName );
			FileReader in = new FileReader(inputFile);
			BufferedReader inputStream = new BufferedReader(in);
			String data;
			// The reader is closed in the finally, also when a send or the reformatting throws.
			try
			{
				// Stops at end of file, when runThread is cleared, or once sendCount messages have
				// gone out; a sendCount of zero or less means no limit.
				while ((data = inputStream.readLine()) != null && runThread && (sendCount <= 0 || nSent < sendCount)) 
				{
					data = reformatObjectData(data, systemName);
					try {
						// The delay comes before each send, so even the first message waits
						// nSendDelay milliseconds.
						Thread.sleep(nSendDelay);
					} 
					catch (InterruptedException e) 
					{
						System.out.println(String.format("Send thread exception: %s",e.getMessage()));
					}
					// With wrapping on, a line <msg/> goes out as STX, <msg/>, ETX with no line
					// break, because readLine has removed the newline.
					if(isWrapWithStxAndEtx())
						wr.write(STX);
					wr.write(data);
					if(isWrapWithStxAndEtx())
						wr.write(ETX);
					wr.flush();
					nSent++;
					numSent++;
					// The rate is measured from start, which was taken before connecting, so
					// connect time is included: 50 messages after 2500 ms print 20.00/sec for 2.5
					// seconds.
					float elapsedTimeMillis = System.currentTimeMillis() - start;
					float elapsedTimeSec = elapsedTimeMillis/1000F;
					float fPerSec = nSent/elapsedTimeSec;
					System.out.printf("System: " + (systemName != null && systemName.length() > 0 ? systemName : tunnelName) + "\tSent: %d | (%.2f/sec for | %.1f seconds)\n", nSent, fPerSec, elapsedTimeSec);
				} 
			}
			finally
			{
				inputStream.close();
				in.close();
			}
		}

		/**
		 * Sends the entries of the SimulatorData list in order, one framed message per entry, and
		 * stops early at the sendCount limit or when runThread is cleared.
		 */
		private void sendMessageFromLoadedList(long start) throws IOException
		{
			int nSent = 0;
			OutputStreamWriter wr = new OutputStreamWriter(tcpClientSocket.getOutputStream());

			for(int i = 0; i < SimulatorData.getSimulatorData().size(); i++)
			{
				String data = SimulatorData.getSimulatorData().get(i);
				long startTransmissionTimeMs = System.currentTimeMillis();
				long transmissionDelayInMs = 0;

				if(runThread && (sendCount <= 0 || nSent < sendCount))
				{
					data = reformatObjectData(data, systemName);
					wr.write(STX);
					wr.write(data);
					wr.write(ETX);
					wr.flush();
					nSent++;
					numSent++;
					
					float elapsedTimeMillis = System.currentTimeMillis() - start;
					float elapsedTimeSec = elapsedTimeMillis/1000F;
					float fPerSec = nSent/elapsedTimeSec;
					String timeStamp = getCurrentTimeStamp();
					System.out.printf(timeStamp + " - System: " + (systemName != null && systemName.length() > 0 ? systemName : tunnelName) + "\tSent: %d (%.2f/sec for %.1f seconds)\n", nSent, fPerSec, elapsedTimeSec);
					// The MDC value lets the logging pattern include the thread name; it is set on
					// the current thread for each message.
					MDC.put("threadid", Thread.currentThread().getName());
					// Logs name, count, rate and seconds as comma-separated values at warn level.
					slf4jLogger.warn("{},{},{},{}", (systemName != null && systemName.length() > 0 ? systemName : tunnelName), nSent, fPerSec, elapsedTimeSec);
					transmissionDelayInMs = System.currentTimeMillis() - startTransmissionTimeMs;

					try 
					{
						// Time spent sending and logging is subtracted, so messages start about
						// every nSendDelay ms. With a 25 ms delay and 7 ms spent it sleeps 18 ms;
						// if sending took 25 ms or more it does not sleep.
						if(nSendDelay - transmissionDelayInMs > 0)
							Thread.sleep(nSendDelay - transmissionDelayInMs);
					} 
					catch (InterruptedException e) 
					{
						System.out.println(String.format("Send thread exception: %s",e.getMessage()));
						slf4jLogger.warn(String.format("Send thread exception: %s",e.getMessage()), e);
					}
				}
				else
					break;
			}
		}

		/**
		 * Works like the three-argument form, but searches for tagString only after the first
		 * tagString1, so a tag can be matched inside a chosen parent such as <general.
		 */
		public String replaceXmlTag(String sourceString, String tagString1, String tagString, String replaceString) 
		{
			int nDx1;
			int nDx2;

			nDx1 = sourceString.indexOf(tagString1);

			// Here and below, a match at position 0 counts as not found and leaves the source
			// unchanged.
			if (nDx1 < 1)
			{
				return sourceString;
			}

			nDx1 = sourceString.indexOf(tagString, nDx1);

			if (nDx1 < 1)
			{
				return sourceString;
			}

			nDx2 = sourceString.indexOf("</", nDx1);

			if (nDx2 < nDx1 + 2)
			{
				return sourceString;
			}

			// The +1 keeps the character right after the tag name, expected to be '>', so the
			// replacement lands between '>' and the closing tag.
			String updatedString = sourceString.substring(0, nDx1 + tagString.length() + 1);
			updatedString = updatedString.concat(replaceString);
			updatedString = updatedString.concat(sourceString.substring(nDx2));

			return updatedString;
		}

		
		/**
		 * Replaces the text between the first tagString and the next "</" with replaceString. For
		 * <a><tokenid>OLD</tokenid>, the tag is at 3, the kept prefix is <a><tokenid> (12
		 * characters), and the result is <a><tokenid>NEW</tokenid>.
		 */
		public String replaceXmlTag(String sourceString, String tagString, String replaceString) 
		{
			int nDx1;
			int nDx2;

			nDx1 = sourceString.indexOf(tagString);

			if (nDx1 < 1)
			{
				return sourceString;
			}

			nDx2 = sourceString.indexOf("</", nDx1);

			// If no closing tag follows, indexOf gives -1 and the source is returned unchanged.
			if (nDx2 < nDx1 + 2)
			{
				return sourceString;
			}

			String updatedString = sourceString.substring(0, nDx1 + tagString.length() + 1);
			updatedString = updatedString.concat(replaceString);
			updatedString = updatedString.concat(sourceString.substring(nDx2));

			return updatedString;
		}

		/**
		 * Changes one attribute value inside a self-closing element. The element is cut from
		 * tagString to the first "/>" after it, the value between attributeStartString and the
		 * next attributeEndString is replaced, and the pieces are joined again. For <images
		 * name="old"/> with name=" and a quote, the value starts at 14 and the result is <images
		 * name="new"/>.
		 */
		public String replaceXmlAttribute(String sourceString, String tagString, String attributeStartString,
				String attributeEndString, String replaceString) 
		{
			int nDx1 = sourceString.indexOf(tagString);

			if (nDx1 < 1) {
				return sourceString;
			}

			int nDx2 = sourceString.indexOf("/>", nDx1);

			if (nDx2 < nDx1 + 2) {
				return sourceString;
			}

			String firstHalf = sourceString.substring(0, nDx1);
			String secondHalf = sourceString.substring(nDx2+2);
			String updateString = sourceString.substring(nDx1,nDx2+2);

			// Positions from here on are relative to updateString, which begins with tagString, so
			// the attribute is found only inside that element.
			nDx1 = updateString.indexOf(attributeStartString);

			if (nDx1 < 1) {
				return sourceString;
			}

			nDx2 = updateString.indexOf(attributeEndString, nDx1
					+ attributeStartString.length());

			if (nDx2 < nDx1 + 2) {
				return sourceString;
			}

			String updatedString = updateString.substring(0, nDx1
					+ attributeStartString.length());
			updatedString = updatedString.concat(replaceString);
			updatedString = updatedString.concat(updateString.substring(nDx2));
			return firstHalf + updatedString + secondHalf;
		}

		/**
		 * Returns the text between the first tagString and the next "</", skipping tagString and
		 * one more character, taken as '>'. For <a><tokenid>ABC</tokenid> it returns ABC. An
		 * absent tag gives an empty string, and a missing closing tag gives the whole source.
		 */
		public String findXmlTag(String sourceString, String tagString) 
		{
			int nDx1;
			int nDx2;

			nDx1 = sourceString.indexOf(tagString);

			if (nDx1 < 0)
			{
				return "";
			}

			nDx2 = sourceString.indexOf("</", nDx1);

			if (nDx2 < nDx1 + 1) 
			{
				return sourceString;
			}

			nDx1 += tagString.length() + 1;

			return sourceString.substring(nDx1, nDx2);
		}

		/**
		 * Finds <tagString1 and its closing </tagString1, then returns the text after tagString up
		 * to the next quote within that span. With general and oi=", <general oi="123"
		 * ...>...</general> gives 123. Any missing piece gives an empty string.
		 */
		public String findXmlAttribute(String sourceString, String tagString1, String tagString) 
		{
			int nDx1;
			int nDx2;
			String startElement = "<" + tagString1;

			nDx1 = sourceString.indexOf(startElement);

			if (nDx1 < 0)
			{
				return "";
			}

			String endElement = "</" + tagString1;
			nDx2 = sourceString.indexOf(endElement, nDx1);

			if (nDx2 < 0)
			{
				return "";
			}
			// Skips the element name and the one character after it, usually the space before the
			// attributes.
			nDx1 += startElement.length() + 1;

			sourceString = sourceString.substring(nDx1, nDx2);

			nDx1 = sourceString.indexOf(tagString);

			if (nDx1 < 0)
			{
				return "";
			}


			nDx1 += tagString.length();

			nDx2 = sourceString.indexOf("\"", nDx1);

			if (nDx2 < 0)
			{
				return "";
			}

			return sourceString.substring(nDx1, nDx2);
		}
		

		/**
		 * Expects yyyy-MM-ddTHH:mm:ss but checks only the length of 19. Removing the two dashes,
		 * the T and the two colons leaves 14 digits; any other length gives an empty string.
		 */
		public String formatSaDateTime(String objectDataDt) 
		{
			if (objectDataDt.length() != 19)
			{
				return "";
			}
			String saDate = objectDataDt;

			saDate = saDate.replace("-","");
			saDate = saDate.replace("T","");
			saDate = saDate.replace(":","");

			return saDate;
		}

		/**
		 * Same as the two-argument findXmlTag, but tagString is searched only after the first
		 * tagString1.
		 */
		public String findXmlTag(String sourceString, String tagString1, String tagString) 
		{
			int nDx1;
			int nDx2;

			nDx1 = sourceString.indexOf(tagString1);

			if (nDx1 < 0)
			{
				return "";
			}

			nDx1 = sourceString.indexOf(tagString, nDx1);

			if (nDx1 < 0)
			{
				return "";
			}

			nDx2 = sourceString.indexOf("</", nDx1);

			if (nDx2 < nDx1 + 1) 
			{
				return sourceString;
			}

			nDx1 += tagString.length() + 1;

			return sourceString.substring(nDx1, nDx2);
		}
		

		/**
		 * Replaces the content of every startTagString...endTagString pair with a new 64-character
		 * random barcode, scanning left to right.
		 */
		public String randomizeAllBarcodeAttributes(String sourceString, String startTagString, String endTagString) 
		{
			int nDx1;
			int nDx2;

			nDx1 = sourceString.indexOf(startTagString);

			if (nDx1 < 0)
			{
				return sourceString;
			}

			nDx2 = sourceString.indexOf(endTagString, nDx1 + startTagString.length());
			
			while (nDx1 >= 0 && nDx2 >= 0)
			{
				String updatedSource = sourceString.substring(0, nDx1 + startTagString.length()) + generateRandomBarcode(64) + sourceString.substring(nDx2);

				// position of the end tag after the 64 character barcode was inserted
				nDx2 = nDx1 + startTagString.length() + 64;

				sourceString = updatedSource;
				// The search resumes after the end tag just kept, so the inserted barcode is never
				// rescanned. For <bc>X</bc><bc>Y</bc>, the first end tag moves to 68 and the next
				// search starts at 73.
				nDx1 = sourceString.indexOf(startTagString, nDx2 + endTagString.length());
				if (nDx1 < 0)
				{
					break;
				}
				nDx2 = sourceString.indexOf(endTagString, nDx1 + startTagString.length());
			}
			return sourceString;
		}


		public String getCurrentTimeStamp()
		{
			// A new formatter on each call keeps threads from sharing one SimpleDateFormat.
			SimpleDateFormat sdfDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	 		Date now = new Date();
			return sdfDate.format(now);
		}
		

		/**
		 * Rewrites one message for the simulated system: device name, tokenid, SA tunnel name and
		 * date, timestamps, sort name, image name and barcodes, each only when its setting asks
		 * for it. The replace helpers return the input unchanged when a tag is missing, so
		 * messages lacking a field pass through.
		 */
		private String reformatObjectData(String xmlOutputString, String systemName)
		{
			// Get the original tokenid value
			
			String oldTokenId = this.findXmlTag(xmlOutputString, "<tokenid");
			
			// Token id work runs only when a tunnel name is set or timestamps are replaced.
			if (tunnelName.length() != 0 || replaceTimeStamps)
			{
				String tokenId;

				// If the systemName parameter is populated, use it instead
				if (tunnelName.length() == 0 && systemName.length() == 0)
				{
					// With no name to impose, the token id starts from the message's own device
					// name.
					tokenId = this.findXmlTag(xmlOutputString, "<devicename");
				}
				else
				{
					// replace <devicename> with the name of the system this thread is simulating
					xmlOutputString = replaceXmlTag(xmlOutputString, "<devicename", systemName.length() > 0 ? systemName :tunnelName);					
					tokenId = (systemName.length() > 0 ? systemName :tunnelName);

					// replace the tunnel name in <usermsg> with the SA tunnel name if SA message
					String userMsg = this.findXmlTag(xmlOutputString, "<usermsg");
					
					if (userMsg.startsWith("SA"))
					{
						// SA user messages hold a 16-character header, the 7-character tunnel name
						// at 16 to 22, and the rest from 23. Swapping in the 7-character
						// saTunnelName keeps every later offset in place.
						String headerStr = userMsg.substring(0,16);
						String suffixStr = userMsg.substring(23);
						String newSa = headerStr + saTunnelName + suffixStr;
						xmlOutputString = replaceXmlTag(xmlOutputString, "<usermsg", newSa);							
					}					
				}

				if (replaceTimeStamps)
				{

					Date currentTime = new Date();
					String dateString = tokenIdTimeFormat.format(currentTime);
					// tokenId is now the system name followed by the 23-character time in the form
					// yyyy-MM-ddTHH:mm:ss.SSS.
					tokenId = tokenId.concat(dateString);

					// replace <timestamp> 
					xmlOutputString = replaceXmlTag(xmlOutputString,"<timestamp", dateString);
					// replace <general <timestamp> 
					xmlOutputString = replaceXmlTag(xmlOutputString,"<general", "<timestamp", dateString);
					// objectdata records save their date time so that SA records can use it
					String objectDataRec  = findXmlTag(xmlOutputString, "objectdata");
					// findXmlTag returns an empty string only when objectdata is absent, so this
					// separates objectdata messages from the others.
					if (objectDataRec.length() > 0)
					{
						// Get the Objectdata OI Value
						String objectDataObjectIndex  = this.findXmlAttribute(xmlOutputString, "general", "oi=\"");		
						//Set the objectdata date time to the current system date/time
						String objectDataDt  = dateString;
						// save this value so that SA records can be updated
						oiFifoQueue.offer(objectDataObjectIndex, objectDataDt);
					}				
					else
					{
						// Not an objectdata record, update SA records with the saved objectdata date time
						String userMsg = this.findXmlTag(xmlOutputString, "<usermsg");
						if (userMsg.startsWith("SA"))
						{
							// The six characters after the tunnel name hold the SA oi, which is
							// matched against the queued objectdata oi values.
							String saObjectIndex = userMsg.substring(23,29);
							String newSaDt = dateString;
							// Look up objectdata oi dateTime and replace SA dateTime with that
							int nIdx = oiFifoQueue.indexOf(saObjectIndex);
							if (nIdx >= 0)
							{
								newSaDt = oiFifoQueue.returnElement2(nIdx);
								// Remove the index
								oiFifoQueue.remove(nIdx);
							}
							else
							{
								System.out.printf("Objectdata not found for SA OI=%s use current time", saObjectIndex);
							}
							
							if (newSaDt.length() > 0)
							{
								String record = userMsg.substring(16);
								String saDt = formatSaDateTime(newSaDt );
								 	
								// SA plus a 14-digit date fills the same 16 characters as the old
								// header, so the tunnel name and oi keep their offsets.
								String newSa = "SA" + saDt + record;
								xmlOutputString = replaceXmlTag(xmlOutputString, "<usermsg", newSa);							
							}							
							else
							{
								System.out.printf("ObjectdataDt not valid SA OI=%s cannot be updated", saObjectIndex);				
							}
						}
					}
				}
				else if (tokenId.length() != 0 && oldTokenId.length() > 22)
				{
					//replace tokenid to send in system name
					int nDx = oldTokenId.indexOf("-"); 
					if (nDx > 5) // 4 system ID characters are expected before - 
					{
						// Without new timestamps, the token id keeps 19 characters of the old one,
						// starting 4 before its first dash: a dash at index 10 keeps indices 6 to
						// 24.
						tokenId = tokenId.concat(oldTokenId.substring(nDx - 4, nDx + 15 ));
					}
					
				}
			
				if (tokenId.length() != 0)
				{
					// a tokenId of 22 characters or less is too short and must be bogus
					if (oldTokenId.length() > 22)
					{					
						int nDx = oldTokenId.indexOf(":"); 
						if (nDx > 0)
						{
							// Appends the old token id from six characters past its first colon to
							// its end.
							tokenId = tokenId.concat(oldTokenId.substring(nDx +  6));
						}
					}
					xmlOutputString = replaceXmlTag(xmlOutputString, "<tokenid", tokenId);							
				}
			}

        // The sort name goes into a <sortname element if there is one. An unchanged result means
        // none was found, so the sortname attribute of a self-closing <sortstate element is tried
        // next.
        if(sortName.length() != 0)
        { 
        	// Try devicesetup first to replace sort names
        	String xmlRetString = replaceXmlTag(xmlOutputString, "<sortname", sortName);							
        	// If first try fails then look for message setup
        	if (xmlRetString.contentEquals(xmlOutputString))
        	{
            	xmlOutputString = replaceXmlAttribute(xmlOutputString, "<sortstate", "sortname=\"", "\"", sortName); 
        	}
        	else
        	{
        		xmlOutputString = xmlRetString;
        	}
        	
        }
        
        // Only the name attribute of a self-closing <images element is changed.
        if (imageName != null && !imageName.isEmpty())
        {
        	xmlOutputString = replaceXmlAttribute(xmlOutputString, "<images", "name=\"", "\"", imageName);
        }
        
        if (isUniqueBarcodes())
        {
        	xmlOutputString = randomizeAllBarcodeAttributes(xmlOutputString,"<bc>","</bc>");
        }
        
		return xmlOutputString;
		}
	}
	/**
	 * Appends chr until str reaches leng characters; longer strings come back unchanged.
	 */
	public static String padString(String str, int leng, char chr)
	{
	    for (int i = str.length(); i < leng; i++)
	        str += chr;
	    return str;
	}

	private static String generateRandomBarcode(int n) 
	{
		  StringBuilder sb = new StringBuilder(n);
		  for (int i = 0; i < n; i++) 
		  {
		     // Math.random is in [0,1), so the index runs from 0 to one less than the length and
		     // stays inside the string.
		     int index = (int)(VALID_BARCODE_CHARACTERS.length() * Math.random());
		     sb.append(VALID_BARCODE_CHARACTERS.charAt(index));
		  }
		  return sb.toString();
	}
}
