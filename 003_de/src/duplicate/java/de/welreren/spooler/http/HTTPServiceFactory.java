/*
 * Holds two process-wide provider references behind synchronized static accessors, and builds
 * Jetty-backed HTTP services that carry the spooler instance's signature service. The providers
 * are only stored and returned here, so each getter yields null until its matching setter has been
 * called.
 */
package de.welreren.spooler.http;

import com.lh.spooler.Spooler;

import de.welreren.spooler.http.jetty.JettyService;

import java.util.List;

import javax.annotation.Nonnull;

public class HTTPServiceFactory {

  /**
   * Shared by all callers and read or written only through the static synchronized accessors
   * below, which all lock on the class.
   */
  private static JobDataProviderInt jobDataProvider;
  private static JobVariableProviderInt jobVariableProvider;

  public static synchronized JobDataProviderInt getJobDataProvider() {
    return jobDataProvider;
  }

  public static synchronized void setJobDataProvider(final JobDataProviderInt aProvider) {
    jobDataProvider = aProvider;
  }

  public static synchronized JobVariableProviderInt getJobVariableProvider() {
    return jobVariableProvider;
  }

  public static synchronized void setJobVariableProvider(final JobVariableProviderInt aProvider) {
    jobVariableProvider = aProvider;
  }

  public static @Nonnull AbstractHTTPService createJettyService(final @Nonnull String aProtocol, final @Nonnull String aHost, final int aPort, @Nonnull final List<HTTPAppDescriptor> aApps) {

    // Create the HTTP service
    final JettyService lSvc = new JettyService(aProtocol, aHost, aPort, aApps);
    // The signature service is taken from the spooler instance at creation time rather than passed
    // in by the caller.
    lSvc.setSignatureService(Spooler.getSpoolerInstance().getSignatureService());
    return lSvc;
  }
}
