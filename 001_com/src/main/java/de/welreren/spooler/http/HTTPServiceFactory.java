/*
 * Holds the process-wide job data and job variable providers and builds Jetty-based HTTP services.
 * The provider accessors are synchronized on the class, so a value set by one thread is seen by
 * the others. createJettyService builds a JettyService for the given apps and attaches the
 * spooler's signature service, so the spooler instance must be available when it is called.
 */
package de.welreren.spooler.http;

import com.lh.spooler.Spooler;

import de.welreren.spooler.http.jetty.JettyService;

import java.util.ArrayList;
import java.util.List;

public class HTTPServiceFactory {

	private static JobDataProviderInt jobDataProvider = null;
	private static JobVariableProviderInt jobVariableProvider = null;

	public static synchronized JobDataProviderInt getJobDataProvider() {
		return jobDataProvider;
	}

	public static synchronized void setJobDataProvider(JobDataProviderInt aProvider) {
		jobDataProvider = aProvider;
	}

	public static synchronized JobVariableProviderInt getJobVariableProvider() {
		return jobVariableProvider;
	}

	public static synchronized void setJobVariableProvider(JobVariableProviderInt aProvider) {
		jobVariableProvider = aProvider;
	}

	public static AbstractHTTPService createJettyService(String aProtocol, String aHost, int aPort,
			String aContextPath, String aWarPath) {
		List<HTTPAppDescriptor> apps = new ArrayList<>();
		apps.add(new HTTPAppDescriptor(aContextPath, aWarPath, true));
		return createJettyService(aProtocol, aHost, aPort, apps);
	}

	public static AbstractHTTPService createJettyService(String aProtocol, String aHost, int aPort,
			List<HTTPAppDescriptor> aApps) {
		JettyService service = new JettyService(aProtocol, aHost, aPort, aApps);
		service.setSignatureService(Spooler.getSpoolerInstance().getSignatureService());
		return service;
	}
}
