/*
 * Stores the column layout sent by the client in the session's jobs-table descriptor manager. The
 * reply is built from what the manager holds after the set, not from the input, so the client sees
 * the columns the manager actually kept.
 */
package de.welreren.spooler.remote.processor.job;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.JobsTableColumnDescriptor;
import de.welreren.spooler.remote.job.JobsTableDescriptorManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.List;

public class SetJobsTableDescriptorProcessor extends RemoteSessionMessageProcessor {
  public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
    // first get mandatory information
    List<JobsTableColumnDescriptor> columnDescriptors = aMessage.getMandatory("columns", List.class);
    JobsTableDescriptorManager descriptorManager = aService.getJobsTableDescriptorManager();
    descriptorManager.setColumnDescriptors(columnDescriptors);
    return (new RemoteMessage()).withType("setJobsTableDescriptor").with("action", "accepted").with("columns", descriptorManager.getColumnDescriptors());
  }
}
