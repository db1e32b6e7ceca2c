/*
 * Gathers each requested job's variables and history URL. The user comes from the session's user
 * data provider and is used for the history URL. Each locator whose job exists adds one entry
 * holding its properties as a name/value list, the history URL and the locator. Jobs that are not
 * found are skipped silently.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.SpoolJob;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.http.HTTPService;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class GetJobsPropertiesProcessor extends RemoteSessionMessageProcessor {
	private static final Logger log = Logger.getLogger("spooler.remote.processor.job.get-jobs-properties");

	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		UserDescriptor userDescriptor = aService.getUserDataProvider().getUserDescriptor();
		Collection<JobLocator> locators = aMessage.getMandatory("jobLocators", Collection.class);
		JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
		HTTPService httpService = Spooler.getSpoolerInstance().getHTTPService();
		// Entries follow the iteration order of the incoming collection.
		List<Map<String, Object>> jobsData = new ArrayList<>();
		for (JobLocator locator : locators) {
			try {
				SpoolJob job = jobHandler.getJob(locator);
				if (job != null) {
					Map<String, Object> data = new HashMap<>();
					data.put("properties", mapToList(job.getAllVariables()));
					data.put("historyURL", httpService.getJobHistoryURL(locator, false, userDescriptor));
					data.put("jobLocator", locator);
					jobsData.add(data);
				}
			} catch (Throwable t) {
				// Unlike the abort and delete processors, a failure here is rethrown, so one bad
				// job fails the whole request.
				log.error("can't generate preview-url for locator: " + locator, t);
				throw t;
			}
		}
		return new RemoteMessage()
				.withType("getJobsProperties")
				.with("data", jobsData);
	}

	/**
	 * Turns a map into a list of name/value maps; for example, {DATATYPE=PDF} becomes
	 * [{name=DATATYPE, value=PDF}]. The order follows the source map's iteration order, and an
	 * empty map gives an empty list.
	 */
	private List<Map<String, Object>> mapToList(Map<String, Object> aMap) {
		List<Map<String, Object>> result = new ArrayList<>();
		for (Map.Entry<String, Object> entry : aMap.entrySet()) {
			Map<String, Object> listEntry = new HashMap<>();
			listEntry.put("name", entry.getKey());
			listEntry.put("value", entry.getValue());
			result.add(listEntry);
		}
		return result;
	}
}
