/*
 * Key names for the XOMSClientProperties map that XOMSClientStarter fills from the command line;
 * implementing the interface makes them usable unqualified.
 */
package com.lh.xom.client;

public interface XOMSClientObject {
	
	public static final String			TIMEOUT_KEY= "timeout";
	public static final String			DEBUG_KEY= "debug";
	public static final String			VERSION_KEY= "version";
	public static final String			TARGETS_KEY= "targets";
	public static final String			PORT_KEY= "port";
	public static final String			COMMAND_KEY= "command";
	public static final String			COMMAND_PARAMS_KEY= "command-params";

}
