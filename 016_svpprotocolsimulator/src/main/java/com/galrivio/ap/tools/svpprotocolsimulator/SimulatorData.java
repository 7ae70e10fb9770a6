/*
 * Reads a text file line by line into a static in-memory list that any class can reach through the
 * static getter. initSimulatorData must run before getSimulatorData, which returns null until a
 * file has been loaded.
 */
package com.galrivio.ap.tools.svpprotocolsimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SimulatorData {
	private static List<String> simulatorData;

	public static void initSimulatorData(String filename) throws IOException {
		loadFile(filename);
	}

	private static void loadFile(String filename) throws IOException {
		System.out.println("Loading simulator data in memory from file: "+filename);
		File inputFile = new File(filename);
		FileReader in = new FileReader(inputFile);
		BufferedReader inputStream = new BufferedReader(in);
		// A new list is made on each load, so a second call drops the lines of the earlier file
		// instead of adding to them.
		simulatorData = new ArrayList<String>();

		String data = inputStream.readLine();
		while (data != null) {
			getSimulatorData().add(data);
			data = inputStream.readLine();
		}

		inputStream.close();
		in.close();
		System.out.println("DONE Loading simulator data in memory from file: "+filename+"; Loaded "+getSimulatorData().size()+" messages");		
	}

	public static List<String> getSimulatorData() {
		return simulatorData;
	}
	
}
