/*
 * Produces a CSV export download URL for jobs. The format must be csv, and the selection is either
 * an explicit "jobLocators" list or a two-element "range". An ExportJobs_CMD built from that
 * selection is access-checked and yields the user descriptor. The HTTP service then builds the URL
 * from the user, the active filter's ID and the link expiry period. The "getJobsExportURL" reply
 * echoes the selection and carries the URL under "data".
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.ClientFilter;
import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;

import de.welreren.spooler.job.command.ExportJobs_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageProcessorException;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import java.util.List;

import org.apache.log4j.Logger;

public class GetExportJobsUrlProcessor extends RemoteSessionMessageProcessor {
	private static final Logger log = Logger.getLogger("spooler.remote.processor.job.get-export-jobs-url");

	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		String format = aMessage.getStringMandatory("format");
		// The match ignores case, so "CSV" passes, and the value goes on to the command as given.
		if ( !"csv".equalsIgnoreCase(format)) {
			throw new RemoteMessageProcessorException("only 'csv' value currently accepted for key[format]")
					.withCode("operation-unsupported");
		}
		List<JobLocator> locators = aMessage.get("jobLocators", null, List.class);
		List<JobLocator> range = null;
		// The range is read only when no list was sent, so if both are present the range is
		// ignored.
		if (locators == null) {
			range = aMessage.get("range", null, List.class);
		}
		if (locators == null && range == null) {
			throw new RemoteMessageProcessorException("key[jobLocators] or key[range] is required")
					.withCode("invalid-message");
		}
		// A range with 1 or 3 elements, or an empty one, is rejected before any access check.
		if (range != null && range.size() != 2) {
			throw new RemoteMessageProcessorException("key[range] should contain exactly 2 elements")
					.withCode("invalid-message");
		}
		ExportJobs_CMD command = range != null ? new ExportJobs_CMD(range.get(0), range.get(1), format) : new ExportJobs_CMD(locators, format);
		UserDescriptor userDescriptor = checkAccess(aService, command);
		RemoteMessage message = new RemoteMessage().withType("getJobsExportURL");
		String exportUrl = "";
		ClientFilter activeFilter = aService.getNavigationManager().getActiveFilter();
		// With no active filter the URL is built with a null filter name.
		String filterName = activeFilter != null ? activeFilter.getID().toString() : null;
if (range != null) {
	// The first element is the lower bound and the second the upper bound, as passed to both the
	// command and the URL builder.
	JobLocator fromLocator = range.get(0);
	JobLocator toLocator = range.get(1);
	try {
		exportUrl = Spooler.getSpoolerInstance().getHTTPService()
				.getJobsExportCSVURL(
						userDescriptor,
						filterName,
						fromLocator, toLocator,
						getDownloadLinkExpirationPeriod())
					.toString();
	} catch (Throwable t) {
		// Logged and rethrown, so the request fails and no reply is built.
		log.error("can't generate csv export-url for locators: " + fromLocator + "-" + toLocator, t);
		throw t;
	}
	message.with("range", new JobLocator[] {fromLocator, toLocator});
} else if (locators != null) {
	try {
		exportUrl = Spooler.getSpoolerInstance().getHTTPService()
				.getJobsExportCSVURL(
						userDescriptor,
						filterName,
						locators,
						getDownloadLinkExpirationPeriod())
					.toString();
	} catch (Throwable t) {
		log.error("can't generate csv export-url for locators: " + locators, t);
		throw t;
	}
	message.with("jobLocators", locators);
}
		return message.with("data", exportUrl);
	}
}
