/*
 * Turns command-line arguments into XOMSClientProperties and hands them to XOMSClient.doRun.
 * Options are read left to right, and the first command flag ends option parsing; every later
 * argument becomes that command's parameter list. Unknown arguments and bad numbers raise
 * IllegalArgumentException, which main logs.
 */
package com.lh.xom.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XOMSClientStarter implements XOMSClientObject {

	private static Log log = LogFactory.getLog(XOMSClientStarter.class);
	 
	/**
	 * The list is stored in the map before it is filled, so the map sees every added argument; the
	 * command token itself is excluded.
	 */
	private static void addCommandParams(String[] aCommandLineArguments, int aIndex, XOMSClientProperties aParams) {
		List<String> commandParams = new ArrayList<>();
		aParams.set(COMMAND_PARAMS_KEY, commandParams);
		for (int i=aIndex+1;i<aCommandLineArguments.length;i++)
			commandParams.add(aCommandLineArguments[i]);
	}
	
	private static boolean checkForCommandParams(String[] aCommandLineArguments, int aIndex, XOMSClientProperties aParams) {
		// Matching is by lowercase prefix, so "-Start" and "-startNow" both select START.
		boolean found = true;
		if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-start"))
			aParams.set(COMMAND_KEY, XOMSClientCommand.START);
		else
			if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-submit"))
				aParams.set(COMMAND_KEY, XOMSClientCommand.SUBMIT);				
			else
				if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-polling"))
					aParams.set(COMMAND_KEY, XOMSClientCommand.POLLING);				
				else
					if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-query"))
						aParams.set(COMMAND_KEY, XOMSClientCommand.QUERY);				
					else
						if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-cancel"))
							aParams.set(COMMAND_KEY, XOMSClientCommand.CANCEL);				
						else
							if (aCommandLineArguments[aIndex].trim().toLowerCase().startsWith("-jobquery"))
								aParams.set(COMMAND_KEY, XOMSClientCommand.JOBQUERY);				
							else
								found = false;
		if (found) addCommandParams(aCommandLineArguments, aIndex, aParams);
		return found;
	}
	
	private static XOMSClientProperties getParams(String[] aCommandLineArguments) {
		XOMSClientProperties params = new XOMSClientProperties(); 
		for (int i=0;i<aCommandLineArguments.length;i++) {
			try {
				// Each value is cut from the untrimmed argument after the flag's length, e.g.
				// "-timeout=30" gives 30 and "-debug:5" gives ":5"; a repeated option overwrites
				// the earlier one.
				if (aCommandLineArguments[i].trim().toLowerCase().startsWith("-timeout=")) {
					params.put(TIMEOUT_KEY, Integer.parseInt(aCommandLineArguments[i].substring(9)));
					continue;
				}
				if (aCommandLineArguments[i].trim().toLowerCase().startsWith("-debug")) {
					params.setProperty(DEBUG_KEY, aCommandLineArguments[i].substring(6));
					continue;
				}
				if (aCommandLineArguments[i].trim().toLowerCase().startsWith("-version")) {
					params.setProperty(VERSION_KEY, aCommandLineArguments[i].substring(8));
					continue;
				}	
				if (aCommandLineArguments[i].trim().toLowerCase().startsWith("-targets")) {
					params.setProperty(TARGETS_KEY, aCommandLineArguments[i].substring(8));
					continue;
				}	
				// The number must follow "-port" directly: "-port8080" works, but "-port=8080"
				// fails the parse and becomes an IllegalArgumentException.
				if (aCommandLineArguments[i].trim().toLowerCase().startsWith("-port")) {
					params.put(PORT_KEY, Integer.parseInt(aCommandLineArguments[i].substring(5)));
					continue;
				}	
				// Returning here stops the loop, so arguments after the command are never checked
				// as options.
				if (checkForCommandParams(aCommandLineArguments, i, params)) return params;
				throw new IllegalArgumentException("illegal argument["+aCommandLineArguments[i]+"]");
			}catch (NumberFormatException e) {
				throw new IllegalArgumentException("illegal argument["+aCommandLineArguments[i]+"]",e);
			}
		}
		return params;
	}
	
	public static void main(String[] args) {
		try {
			new XOMSClient().doRun(getParams(args));
		}catch (XOMSClientException e) {
			// Client errors exit with status 0; other exceptions, including bad arguments, are
			// only logged and main returns.
			log.error(e);
			System.exit(0);
		}catch (Exception e) {
			log.error("unexpected error", e);
		}
	}

}
