/*
 * Command-line entry point that turns its arguments into settings on a SendXmlFile and then asks
 * it to send the named file. A value flag switches nMode so that the next argument is read as that
 * flag's value, after which the mode returns to 0. Any argument that is not a flag becomes the
 * send file name, and the last one wins. A tunnel value with a comma turns on multi-system mode,
 * which also loads the file's lines into SimulatorData before sending. Without a file name, the
 * usage notes are printed instead.
 */
package com.galrivio.ap.tools.svpprotocolsimulator;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SosaBatchClient 
{
	public static void main( String[] args )
	{
		int nMode = 0;
		SendXmlFile sendFile = new SendXmlFile();
		String sendFilename = "";
		// The default sort name is the current time. /NOSORT clears it and /SORT replaces it, and
		// because arguments are handled in order, whichever comes later wins.
		sendFile.setSortName(getTimeStamp(sortNameDateFormat));  // make sure sort name is set to timestamp
		System.out.printf("Processing command line settings\n");
		sendFile.setReplaceTimeStamps(true);			// replace timestamps by default
		boolean bUsage = true;
		boolean multiSystem = false;
		
		// process arguments - all arguments that are not flags (IP, DELAY, ... ) 
		// will be interpreted as a sendfilename - this last one will win
		for( String strArg : args ) {
			// Flags are matched by substring, so any argument containing a flag text such as /IP
			// is taken as that flag and not as a file name.
			if (nMode == 0) {
				//Switch on type of arg from command line
				if (strArg.contains("/IP")) nMode=1;
				else if (strArg.contains("/DELAY")) nMode=2;
				else if (strArg.contains("/TUNNEL")) nMode=3;
				else if (strArg.contains("/PORT")) nMode=4;
				else if (strArg.contains("/URL")) nMode=5;
				else if (strArg.contains("/NOTIME")) sendFile.setReplaceTimeStamps(false);
				else if (strArg.contains("/NOSORT")) sendFile.setSortName("");
				else if (strArg.contains("/SORT")) nMode=6;
				else if (strArg.contains("/RECONNECT")) nMode=7;
				else if (strArg.contains("/COUNT")) nMode=8;
				else if (strArg.contains("/REPEAT")) nMode=9;
				else if (strArg.contains("/IMAGENAME")) nMode=10;
				else if (strArg.contains("/NOSTXETX")) sendFile.setWrapWithStxAndEtx(false);
				else if (strArg.contains("/UQBARCODE")) nMode=12;
				else if (strArg.contains("/?")) {bUsage = false; usageNotes();}				// encountered usage flag
				else sendFilename = strArg;
			} else if (nMode == 1) {
				sendFile.setIpAddress(strArg);
				nMode=0;
			} else if (nMode == 2) {
				// Integer.valueOf throws NumberFormatException on a non-numeric value, and nothing
				// here catches it, so main ends.
				sendFile.setDelay(Integer.valueOf(strArg));
				nMode=0;
			} else if (nMode == 3) {
				sendFile.setTunnelName(strArg);
				// A value such as 01,02,03 names several tunnels and switches on multi-system
				// mode.
				if(strArg != null && (strArg.contains(",")))
				{
					multiSystem = true;
				}
				nMode=0;
			} else if (nMode == 4) {
				sendFile.setPort(Integer.valueOf(strArg));
				nMode=0;
			} else if (nMode == 5) {
				sendFile.setUrl(strArg);
				nMode=0;				
			} else if (nMode == 6) {
				sendFile.setSortName(strArg);
				nMode=0;				
			} else if (nMode == 7) {
				// Giving a reconnect delay also enables reconnecting. The delay is parsed as a
				// long.
				sendFile.setIsReconnectRequired(true);
				sendFile.setReconnectDelay(Long.parseLong(strArg));
				nMode=0;				
			} else if (nMode == 8) {
				sendFile.setSendCount(Integer.valueOf(strArg));
				nMode=0;				
			} else if (nMode == 9) {
				// Boolean.valueOf yields true only for "true" in any letter case, and false for
				// anything else.
				sendFile.setRepeat(Boolean.valueOf(strArg));
				nMode=0;				
			} else if (nMode == 10) {
				sendFile.setImageName(strArg);
				nMode=0;				
			} else if (nMode == 11) {
				sendFile.setWrapWithStxAndEtx(false);
				nMode=0;				
			} else if (nMode == 12) {
				sendFile.setUniqueBarcodes(Boolean.valueOf(strArg));
				nMode=0;				
			}
			
		}
        // The usage notes are printed here only if /? has not already printed them, so they never
        // appear twice.
        if (sendFilename.isEmpty()) {
        	if (bUsage) usageNotes();
        }
		else {
			sendFile.setSendFilename(sendFilename);
			sendFile.dumpSettings();
			System.out.printf("Configuration complete. Sending file.\n");
	        try {
	        	if(multiSystem)
	        	{
	        		// In multi-system mode the send file's lines are loaded first, so they are in
	        		// memory through getSimulatorData before sendFile runs.
	        		SimulatorData.initSimulatorData(sendFilename);
	        	}
	            sendFile.sendFile();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
		} 
	}
	
    // generate sort name from current time and date
	public static SimpleDateFormat sortNameDateFormat = new SimpleDateFormat("MMM dd yyyy HH:mm:ss");       
    public static String getTimeStamp(SimpleDateFormat dateFormat) 
    {
        Date currentTime = new Date();
        return dateFormat.format(currentTime);
    }

	private static void usageNotes() {
		System.out.printf("SosaBatchClient Version 1.3 06/24/15\n");		
		System.out.printf("Usage:\n");
		System.out.printf("     One system: java -jar jarfilename \"c:\\sosa\\extracted_data.xml\" /IP 1.2.3.4 /DELAY 10 /TUNNEL 0089SSB3CT1 /NOSORT /NOTIME /SORT \"mySortName\" /RECONNECT 50 /COUNT 10 /REPEAT false /?\n");
		System.out.printf("     Multiple System: java -jar jarfilename \"c:\\sosa\\extracted_data.xml\" /IP 1.2.3.4 /DELAY 10 /TUNNEL 01,02,03 /NOSORT /NOTIME /SORT \"mySortName\" /RECONNECT 50 /COUNT 10 /REPEAT true /?\n");
		System.out.printf("     java -jar jarfilename \"C:\\SVP\\config-client\\Configuration_01.xml\" /URL http://localhost:5080/svp-server/sosapost\n");
		System.out.printf(" where:\n");
		System.out.printf("     Send file name is extracted_data.xml (required - cannot be defaulted)\n");
		System.out.printf("     IP: Sosa server address is 1.2.3.4 (default 127.0.0.1)\n");
		System.out.printf("     URL: http address of the server, e.g. http://localhost:5080/svp-server/sosapost. Supercedes IP\n");
		System.out.printf("     DELAY: Delays between boxes is 10ms (default 25ms)\n");
		System.out.printf("     TUNNEL: Tunnel name is set to 0089SSB3CT1 (default tunnel name is not changed). to simulate multiple tunnel saperate tunnel names by comma (,)\n");
		System.out.printf("     NOSORT: Sortname is not replaced (default sort name is generated from date / time)\n");
		System.out.printf("     NOTIME: Time stamps are not changed (default is timestamps are changed)\n");
        System.out.printf("     SORT: Sortname is replaced with the sort name provided\n");
        System.out.printf("     RECONNECT: If client is disconnected, it will attempt to reconnect after 50 milliseconds (default is 100 milliseconds)\n");
        System.out.printf("     COUNT: Send ## records then exit(default is send entire file)\n");
        System.out.printf("     REPEAT: Repeates the transmission of records and never exits\n");
        System.out.printf("     NOSTXETX: do not wrap raw messages with STX or ETX\n");
        System.out.printf("     UQBARCODE: Barcode for objects will be generated unique by application \n");
		System.out.printf("     /? displays this usage note\n");
	}
}
