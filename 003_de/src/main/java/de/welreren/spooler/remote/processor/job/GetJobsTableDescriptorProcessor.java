/*
 * Replies with the column descriptors from the session's jobs table descriptor manager, in a
 * message typed "setJobsTableDescriptor". Nothing is read from the incoming message.
 */
package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

public class GetJobsTableDescriptorProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		return new RemoteMessage()
				.withType("setJobsTableDescriptor")
				.with("columns", aService.getJobsTableDescriptorManager().getColumnDescriptors());
	}
}
