package de.welreren.spooler.oms2oms.http;

import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

/**
 * Address of an OMS2OMS receiver reachable over HTTP(S): the protocol, host and port of the
 * spooler's OMS2OMS web app ("/oms/oms2oms"). The port is kept as text, as it comes from the
 * configuration and the printer-driver descriptor.
 */
public class HTTPOMS2OMSReceiverDescriptor extends OMS2OMSReceiverDescriptor {

  private final static long serialVersionUID = 1L;

  private final String protocol;
  private final String host;
  private final String port;

  public HTTPOMS2OMSReceiverDescriptor(String aProtocol, String aHost, String aPort) {
    protocol = aProtocol;
    host = aHost;
    port = aPort;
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

  @Override
  public boolean equals(Object aObject) {
    if (this == aObject) return true;
    if (!(aObject instanceof HTTPOMS2OMSReceiverDescriptor)) return false;
    HTTPOMS2OMSReceiverDescriptor other = (HTTPOMS2OMSReceiverDescriptor) aObject;
    // Equal only to another HTTP descriptor with the same protocol, host and port text, so "80"
    // and "080" differ because the port is compared as a string.
    return eq(protocol, other.protocol) && eq(host, other.host) && eq(port, other.port);
  }

  private static boolean eq(String a, String b) {
    return (a == null) ? (b == null) : a.equals(b);
  }

  @Override
  public int hashCode() {
    // Null parts hash as 0, just as eq treats two nulls as equal, so equal descriptors get equal
    // hashes.
    int h = (protocol == null) ? 0 : protocol.hashCode();
    h = 31 * h + ((host == null) ? 0 : host.hashCode());
    return 31 * h + ((port == null) ? 0 : port.hashCode());
  }

  @Override
  public String toString() {
    return protocol + "://" + host + ":" + port;
  }
}
