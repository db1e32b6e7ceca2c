/*
 * Declares what a message processor can use on one remote connection. It covers sending to all
 * connections or replying on this one, closing the connection, and holding the user session. It
 * also gives access to the per-connection managers for printer queues, job tables, job navigation
 * and scheduling.
 */
package de.welreren.spooler.remote;

import de.welreren.spooler.remote.job.JobNavigationScopeManager;
import de.welreren.spooler.remote.job.JobsTableDescriptorManager;
import de.welreren.spooler.remote.printer.RemotePrinterQueueManager;
import de.welreren.spooler.service.jobscheduler.JobSchedulingService;
import de.welreren.spooler.ws.security.OMSSpoolerSessionToken;
import de.welreren.user.UserDescriptor;

import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;

public interface RemoteMessageService
{
	public void broadcast(RemoteMessage aMessage);

	public void reply(RemoteMessage aMessage);
	
	public void closeConnection();
	
	public String getHost();
	
	/**
	 * Binds the authenticated user and both tokens to the connection. getUserSession later returns
	 * the session token passed here.
	 */
	public void initUserSession(UserDescriptor aUser, UsernamePasswordAuthenticationToken aAuthToken, OMSSpoolerSessionToken aSessionToken) throws Exception;
	
	public OMSSpoolerSessionToken getUserSession();
	
	/**
	 * Each manager getter may throw a checked Exception, so callers must handle failure when
	 * fetching one.
	 */
	public UserDataProvider getUserDataProvider() throws Exception;

	public RemotePrinterQueueManager getPrinterQueueManager() throws Exception;
	
	public JobsTableDescriptorManager getJobsTableDescriptorManager() throws Exception;
	
	public JobNavigationScopeManager getNavigationManager() throws Exception;

	public JobSchedulingService getJobSchedulingService() throws Exception;
}
