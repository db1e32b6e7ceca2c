/*
 * Finds the first job matching client-given variables within the session's navigation scope and
 * reports its page. The scope must be initialized, and its job keys are the candidates handed to
 * FindJobService. On a hit, the "findJob" reply gains the locator and the page from goToPage.
 * Absent, non-map or empty variables, or no match, give a bare reply.
 */
package de.welreren.spooler.remote.processor.job;

import com.lh.spooler.JobLocator;
import com.lh.spooler.Spooler;

import de.welreren.spooler.remote.RemoteMessage;
import de.welreren.spooler.remote.RemoteMessageService;
import de.welreren.spooler.remote.job.JobNavigationScopeManager;
import de.welreren.spooler.remote.processor.RemoteSessionMessageProcessor;

import java.util.Map;

public class FindJobProcessor extends RemoteSessionMessageProcessor {
	@Override
	public RemoteMessage processSessionMessage(RemoteMessageService aService, RemoteMessage aMessage) throws Exception {
		JobNavigationScopeManager scopeManager = aService.getNavigationManager();
		// Searching needs the scope's job keys, so an uninitialized scope fails the request.
		if ( !scopeManager.isInitialized()) {
			throw new Exception("scope is not initialized");
		}
		RemoteMessage message = new RemoteMessage().withType("findJob");
		Map<String, String> variables = getVariables(aMessage);
		if (variables != null && variables.size() > 0) {
			FindJobService findJobService = new FindJobService(
					variables,
					Spooler.getSpoolerInstance().getJobHandler(),
					scopeManager.getJobScopeKeys());
			// A single JOBID or INFOJOBID entry with a non-numeric value makes findJob throw
			// IllegalArgumentException. That exception leaves this method, since findJob catches
			// only InterruptedException.
			JobLocator jobLocator = findJobService.findJob();
			if (jobLocator != null) {
				int page = scopeManager.goToPage(jobLocator);
				message = message
						.with("jobLocator", jobLocator)
						.with("page", page);
			}
		}
		return message;
	}

	@SuppressWarnings("unchecked")
	private Map<String, String> getVariables(RemoteMessage aMessage) {
		// Any value that is not a Map is treated like an absent one. The cast is unchecked, so
		// entries are not verified to be strings.
		Object variables = aMessage.getOrDefault("variables", null);
		if (variables == null) {
			return null;
		}
		if (variables instanceof Map) {
			return (Map<String, String>)variables;
		}
		return null;
	}
}
