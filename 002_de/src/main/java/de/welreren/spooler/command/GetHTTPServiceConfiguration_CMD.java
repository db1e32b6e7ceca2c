/*
 * Field-less spooler command whose only behaviour is returning a fixed label from toString.
 */
package de.welreren.spooler.command;

/**
 * Request HTTP service configuration
 *
 */
public class GetHTTPServiceConfiguration_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  public String toString() {
    return "get-http-service-configuration";
  }
}
