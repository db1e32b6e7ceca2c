package com.lh.spooler;

import java.util.StringTokenizer;

public class OMSSpoolerVersion {

	static String versionInfo = "x.x.x";
	static String websocketAPIVersion = "x.x.x";
	static String swingAPIVersion = "x.x.x";
	
	static {
           java.util.Properties p = new java.util.Properties();
           try {
              ClassLoader cLoader = Thread.currentThread().getContextClassLoader();
              // Both files load into the same Properties object, so a key present in both takes
              // its value from api.properties. An IOException leaves all three fields at "x.x.x".
              p.load(cLoader.getResourceAsStream("de/welreren/spooler/build.properties"));
              p.load(cLoader.getResourceAsStream("de/welreren/spooler/api.properties"));
              // A missing key yields the text "null" in that part, e.g. "null.42".
              versionInfo = p.getProperty("release.name") + '.' + p.getProperty("build.number"); 
              websocketAPIVersion = p.getProperty("api-version.websocket"); 
              swingAPIVersion = p.getProperty("api-version.swing"); 
            }catch(java.io.IOException e){}      
	}

	/**
	 * 
	 * @return String like this : major.minor.buildNumber
	 */
	public static String getVersion(){
		return versionInfo;
	}

	/**
	 * 
	 * @return the websocket API version
	 */
	public static String getWebsocketApiVersion(){
		return websocketAPIVersion;
	}

	/**
	 * 
	 * @return the swing API version
	 */
	public static String getSwingApiVersion(){
		return swingAPIVersion;
	}

	/**
	 * 
	 * @return the first part of the version, or -1 if there is none
	 */
	public static int getMajorVersion(){
		// Integer.parseInt throws NumberFormatException when the first token is not numeric, as
		// with the default "x.x.x".
		StringTokenizer st = new StringTokenizer(versionInfo, ".");
		if(st.hasMoreTokens()){
			return Integer.parseInt(st.nextToken());
		} else {
			return -1;
		}
	}

	/**
	 * 
	 * @return the second part of the version, or -1 if there is none
	 */
	public static int getMiniorVersion(){
		String Ret = "-1";
		StringTokenizer st = new StringTokenizer(versionInfo, ".");
		if(st.hasMoreTokens()){
			st.nextToken(); //Major
			if(st.hasMoreTokens()){
				Ret = st.nextToken(); //Minior
			}
		} 
		// Falls back to -1 only when there is no second token; a non-numeric one still throws.
		return Integer.parseInt(Ret);
	}

}
