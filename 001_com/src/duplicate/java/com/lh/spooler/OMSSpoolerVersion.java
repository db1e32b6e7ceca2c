/*
 * Reports the build version from a properties resource on the classpath, read once when the class
 * loads. The version string is the release name and the build number joined by a dot. The major
 * and minor accessors read the first and second dot-separated tokens of that string as integers.
 * If loading throws an IOException, the placeholder "x.x.x" stays in place.
 */
package com.lh.spooler;

import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

public class OMSSpoolerVersion {
	static String versionInfo = "x.x.x";

	static {
		Properties p = new Properties();
		try {
			p.load(OMSSpoolerVersion.class.getClassLoader().getResourceAsStream("de/welreren/spooler/build.properties"));
			versionInfo = p.getProperty("release.name") + "." + p.getProperty("build.number");
		} catch (IOException e) {
		}
	}

	public static String getVersion() {
		return versionInfo;
	}

	public static int getMajorVersion() {
		StringTokenizer st = new StringTokenizer(versionInfo, ".");
		if (st.hasMoreTokens()) {
			return Integer.parseInt(st.nextToken());
		} else
			return -1;
	}

	/**
	 * With fewer than two tokens the default "-1" is parsed, so the result is -1.
	 */
	public static int getMiniorVersion() {
		String Ret = "-1";
		StringTokenizer st = new StringTokenizer(versionInfo, ".");
		if (st.hasMoreTokens()) {
			st.nextToken();
			if (st.hasMoreTokens()) {
				Ret = st.nextToken();
			}
		}
		return Integer.parseInt(Ret);
	}

}
