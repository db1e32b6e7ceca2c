package de.welreren.spooler.command;

/**
 * Answer to GetHTTPServiceConfiguration_CMD: the public protocol, host and port of the
 * spooler's HTTP service.
 *
 */
public class SetHTTPServiceConfiguration_CMD extends AbstractSpoolerCommand {
  private static final long serialVersionUID = 0L;

  private final String protocol;

  private final String host;

  private final String port;

  /**
   * The values are stored unchecked and may be null.
   */
  public SetHTTPServiceConfiguration_CMD(String aProtocol, String aHost, String aPort) {
    this.protocol = aProtocol;
    this.host = aHost;
    this.port = aPort;
  }

  public String getProtocol() {
    return protocol;
  }

  public String getHost() {
    return host;
  }

  public String getPort() {
    return port;
  }

  public String toString() {
    return protocol + "://" + host + ":" + port;
  }
}
