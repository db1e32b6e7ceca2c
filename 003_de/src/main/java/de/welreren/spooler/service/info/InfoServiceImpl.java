/*
 * Builds the system information lines. The spooler version comes first, followed by one "key:
 * value" line for each JVM system property; the properties are left out while PCI mode is enabled.
 */
package de.welreren.spooler.service.info;

import com.lh.spooler.OMSSpoolerVersion;
import com.lh.spooler.Spooler;

import de.welreren.spooler.http.servlet.ServletUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class InfoServiceImpl implements InfoService {

	/**
	 * @see de.welreren.spooler.service.info.InfoService#getSystemInfo()
	 */
	public List<String> getSystemInfo() {
		List<String> result = new ArrayList<String>();
		
		result.add("OMS-Spooler: " + OMSSpoolerVersion.getVersion());

		if (!ServletUtil.isPCIModeEnabled(Spooler.getSpoolerInstance())) {
			Properties p = System.getProperties();
			// The order of the property lines follows the key set of Properties, which is a hash
			// table, so the lines are not sorted.
			for (Object key : p.keySet()) {
				result.add(key.toString() + ": " + p.get(key));
			}
		}

		return result;
	}

}
