/*
 * Sends a file's contents to a URL as the body of one HTTP POST. The first line is skipped, lines
 * that are exactly the messages wrapper tags are dropped, and tabs become two spaces. The
 * remaining lines are joined with no separators. Every exception inside is caught and printed, so
 * a caller never sees a failure even though the method declares throws.
 */
package com.galrivio.ap.tools.svpprotocolsimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class URLConnectionReader 
{
	public void postSosaHttpMessage(String httpPostUrl, String filename) throws Exception {

	    try {
	        URL url = new URL(httpPostUrl);
	        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

	        conn.setAllowUserInteraction(false);
	        conn.setDoOutput(true);
	        conn.setRequestMethod("POST");
	        conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
			
			File inputFile = new File(filename);
			FileReader in = new FileReader(inputFile);
			BufferedReader inputStream = new BufferedReader(in);			

			// the first line of the file is skipped
			String data = inputStream.readLine();
			int nCount = 0;

			String messageBody = "";
			
			// contentEquals needs the whole line to match, so a wrapper tag with indentation or
			// other text on its line is kept in the body.
			while ((data = inputStream.readLine()) != null) {
				// collect all lines except the <messages> wrapper
				if ( data.contentEquals("</messages>") ) continue;
				if ( data.contentEquals("<messages>") ) continue;
				data = data.replaceAll("\t", "  ");
			    messageBody = messageBody.concat(data);
			}
			// The file is closed once read, before the connection can fail.
			in.close();
	        // The length counts characters, which matches the bytes written only when the writer's
	        // default charset gives one byte per character.
	        conn.setRequestProperty("Content-length", Integer.toString(messageBody.length()));
	        OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
	        System.out.printf("Sending HTTP Request: %s\n", messageBody);				
	        wr.write(messageBody);
	        wr.flush();

	        // Reading the response message completes the request and waits for the server's status
	        // line. It returns the reason phrase, not the body.
	        String response = conn.getResponseMessage();
	        System.out.printf("HTTP Response %s\n", response);	        
	        
	        wr.close();
	       
	    } catch (Exception e) {
	    	System.out.println("Exception: " + e.getMessage());
	    }
	}
}
