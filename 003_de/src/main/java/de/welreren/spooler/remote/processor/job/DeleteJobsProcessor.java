/*
 * Removes a batch of jobs. Access is checked first against a command covering the whole locator
 * collection. Then removeJob is called for each locator in turn. Failures are logged and skipped,
 * and the "deleteJobs" reply lists only the locators that were removed.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.job.command.DeleteJobs_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class DeleteJobsProcessor extends RemoteSessionMessageProcessor {
	private static final Logger log = Logger.getLogger("spooler.remote.processor.job.delete");

	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		Collection<JobLocator> locators = aMessage.getMandatory("jobLocators", Collection.class);
		checkAccess(aService, new DeleteJobs_CMD(locators));
		JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
		// A set, so duplicate locators in the request are reported once, in no set order.
		Set<JobLocator> deleted = new HashSet<>();
		for (JobLocator locator : locators) {
			try {
				jobHandler.removeJob(locator);
				deleted.add(locator);
			} catch (Throwable t) {
				log.error("can't delete job: " + locator, t);
			}
		}
		return new RemoteMessage()
				.withType("deleteJobs")
				.with("jobLocators", deleted);
	}
}
