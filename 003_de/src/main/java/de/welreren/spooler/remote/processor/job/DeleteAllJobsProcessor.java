/*
 * Checks access with a DeleteAllJobs_CMD, then clears the session navigation manager's scope and
 * returns null instead of a reply message.
 */
package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.job.command.DeleteAllJobs_CMD;
import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class DeleteAllJobsProcessor extends RemoteSessionMessageProcessor {

	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		checkAccess(aService, new DeleteAllJobs_CMD());
		aService.getNavigationManager().clearScope();
		return null;
	}
}
