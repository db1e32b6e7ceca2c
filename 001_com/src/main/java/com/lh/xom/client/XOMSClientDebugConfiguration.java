/*
 * Builds the client's trace settings (debug level, trace directory and file, and whether traces
 * are sent instead of written) from a debug parameter. When the parameter has no colon, it reads
 * them from a small file in the working directory. getDebugConfiguration is the only way to get an
 * instance, since the constructor is private; it also creates the trace directory.
 */
package com.lh.xom.client;

import java.io.File;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class XOMSClientDebugConfiguration implements Serializable{

	private static final long serialVersionUID = 1L;

	private static final String DEBUG_CONFIGURATION_FILENAME="xomsclient_debug";
	private static final String TRACE_DIR_DEFAULT="xomsclient_trace";
	
	private String tracePath;
	private String traceFile;
	
	/**
	 * When true, XOMSClientUtil writes no trace lines to the file and sends task-exit messages by
	 * UDP instead.
	 */
	private boolean sendDebugFile;
	private int debugLevel;
	
	private XOMSClientDebugConfiguration() {
	}
	
	/**
	 * An empty file makes readLine return null and trim throw, which the caller turns into level
	 * 11; the second line is read only if bytes remain.
	 */
	private static List<String> readDebugConfiguration(File aDebugFile) throws Exception {
		RandomAccessFile file = null; 
		try {
			List<String> result = new ArrayList<>();
			file = new RandomAccessFile(aDebugFile, "r");
			result.add(file.readLine().trim());
			if (file.getFilePointer()<file.length()) result.add(file.readLine().trim());
			return result;
		}finally {
			if (file!=null)
				try {
					file.close();
				}catch (Throwable e) {
				}
		}
	}
	
	public static XOMSClientDebugConfiguration getDebugConfiguration(String aDebugParam){
		boolean sendFile = false;
		String path="";
		int level=10;
		// ":-5:logs" gives sending on, level 5 and path "logs"; a non-numeric level like ":x"
		// gives level 99 with an empty path.
		int posColon = aDebugParam.indexOf(':');
		if (posColon>-1) {
			if ((posColon+1<aDebugParam.length())&&(aDebugParam.charAt(posColon+1)=='-'))
				sendFile = true;
			int z = aDebugParam.indexOf(':',posColon+1);
			if (z<0) z=aDebugParam.length();
			try {
				level = Integer.parseInt(aDebugParam.substring(posColon+1,z));
				if ((z+1)<aDebugParam.length()) path = aDebugParam.substring(z+1);
				if (level<0) level = -level;
			}catch (Exception e) {
				level = 99;
			}
		}else {
			File debugConfigurationFile = new File(DEBUG_CONFIGURATION_FILENAME);
			// A negative first line, e.g. "-3", means level 3 with sending on; a read or parse
			// failure, or no file, gives level 11 with sending on.
			if (debugConfigurationFile.isFile()) {
				try {
					List<String> fileConfiguration = readDebugConfiguration(debugConfigurationFile);
					if (fileConfiguration.size()>1) 
						path = fileConfiguration.get(1);
			
					if (path.equals("")) path = TRACE_DIR_DEFAULT;
					if (fileConfiguration.get(0).startsWith("-")) sendFile=true;
					level = Integer.parseInt(fileConfiguration.get(0));
					if (level<0) {
						level = -level;
						sendFile=true;
					}
				}catch (Exception e) {
					sendFile=true;
					level = 11;
				}
			}else {
				sendFile = true;
				level = 11;
			}
		}
		if (path.equals("")) 
			path = System.getProperty("user.dir")+File.separator+TRACE_DIR_DEFAULT;
		new File(path).mkdirs();
			
		XOMSClientDebugConfiguration configuration = new XOMSClientDebugConfiguration();
		configuration.setDebugLevel(level);
		configuration.setTracePath(path);
		configuration.setSendDebugFile(sendFile);
		// Spaces in the generated name become underscores.
		configuration.setTraceFile(new String(path+File.separator+XOMSClientUtil.getRandomFileName().replace(' ', '_')));
		return configuration;
	}

	public String getTracePath() {
		return tracePath;
	}

	public void setTracePath(String aTracePath) {
		tracePath = aTracePath;
	}

	public String getTraceFile() {
		return traceFile;
	}

	public void setTraceFile(String aTraceFile) {
		traceFile = aTraceFile;
	}

	public boolean isSendDebugFile() {
		return sendDebugFile;
	}

	public void setSendDebugFile(boolean aSendDebugFile) {
		sendDebugFile = aSendDebugFile;
	}

	public int getDebugLevel() {
		return debugLevel;
	}

	public void setDebugLevel(int aDebugLevel) {
		debugLevel = aDebugLevel;
	}

}
