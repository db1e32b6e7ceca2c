/*
 * Builds the job handler the spooler uses: a JobHandlerPrevayler, optionally wrapped in the
 * caching layer and then in the monitoring layer, depending on two configuration switches.
 */
package com.lh.spooler.workflow;

import com.lh.spooler.Config;
import com.lh.spooler.SpoolerInt;

import java.util.Properties;

import org.apache.log4j.Logger;

public class JobHandlerFactory {
	
	private static Logger log = Logger.getLogger("spooler.job-handler-factory");

	public static AbstractJobHandler getJobHandler(SpoolerInt aSpooler, Properties aProperties) {
		AbstractJobHandler result = new JobHandlerPrevayler(aSpooler,aProperties);
		if (isJobHandlerCacheActive(aSpooler,aProperties))
			result = new JobHandlerCached(aSpooler,result);
		// Monitoring wraps last, so with both switches on, calls pass through the monitor, then
		// the cache, then the base handler.
		if (isJobHandlerMonitorActive(aSpooler,aProperties))
			result = new JobHandlerMonitored(aSpooler,result);
		log.info("job-handler-cache-active: " + isJobHandlerCacheActive(aSpooler,aProperties) + " job-handler-monitoring-active:" + isJobHandlerMonitorActive(aSpooler,aProperties));
		return result;
	}
	
	private static boolean isJobHandlerMonitorActive(SpoolerInt aSpooler, Properties aProperties) {
		aSpooler.getConfig();
		// The feature turns on only when the trimmed value is "on" in any letter case; a missing
		// property defaults to "off".
		String value = Config.getProperty("spooler.job-handler.monitoring","off").trim();
		return "on".equalsIgnoreCase(value);
	}
	
	private static boolean isJobHandlerCacheActive(SpoolerInt aSpooler, Properties aProperties) {
		aSpooler.getConfig();
		String value = Config.getProperty("spooler.job-handler.cache","off").trim();
		return "on".equalsIgnoreCase(value);
	}
}
