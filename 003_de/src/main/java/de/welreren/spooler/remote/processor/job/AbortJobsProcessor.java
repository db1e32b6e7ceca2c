/*
 * Aborts a batch of jobs for a remote client. Access is checked once, with a command built from
 * the whole locator collection, before any job is touched. The returned user descriptor supplies
 * the user name written into each abort reason. Each locator is aborted on its own, and the reply
 * lists only the jobs that succeeded.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;
import com.lh.spooler.workflow.JobHandlerInt;

import de.welreren.spooler.job.command.AbortJobs_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;
import de.welreren.user.UserDescriptor;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

public class AbortJobsProcessor extends RemoteSessionMessageProcessor {
	private static final Logger log = Logger.getLogger("spooler.remote.processor.job.abort");

	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		Collection<JobLocator> locators = aMessage.getMandatory("jobLocators", Collection.class);
		UserDescriptor userDescriptor = checkAccess(aService, new AbortJobs_CMD(locators));
		JobHandlerInt jobHandler = Spooler.getSpoolerInstance().getJobHandler();
		// A set, so a locator sent twice appears once in the reply, and request order is not kept.
		Set<JobLocator> aborted = new HashSet<>();
		for (JobLocator locator : locators) {
			try {
				jobHandler.abortJob(locator, "abort spool-job call by websocket-client's user[" + userDescriptor.getUserName() + "]");
				aborted.add(locator);
			} catch (Throwable t) {
				log.error("can't abort job: " + locator, t);
			}
		}
		return new RemoteMessage()
				.withType("abortJobs")
				.with("jobLocators", aborted);
	}
}
