/*
 * Lazily builds one embedded Jetty HTTP service that listens on the configured local protocol,
 * host and port under the context "/oms" with "oms2oms.war", and starts or stops it on request.
 * All methods synchronize on the receiver, so the service and the cached public descriptor are
 * each created at most once. getDescriptor reports the address that peers should use, which comes
 * from the service's public protocol, host and port rather than from the local descriptor.
 */
package de.welreren.spooler.oms2oms.http;

import de.welreren.spooler.http.AbstractHTTPService;
import de.welreren.spooler.http.HTTPServiceFactory;
import de.welreren.spooler.oms2oms.OMS2OMSMessageReceiverInt;
import de.welreren.spooler.oms2oms.OMS2OMSReceiverDescriptor;

import org.apache.log4j.Logger;

public class HTTPOMS2OMSMessageReceiver implements OMS2OMSMessageReceiverInt {
  private static Logger log = Logger.getLogger("spooler.oms2oms.http.receiver");
  
  private AbstractHTTPService service;
  private final HTTPOMS2OMSReceiverDescriptor descriptor;
  private HTTPOMS2OMSReceiverDescriptor publicDescriptor;
  
  public HTTPOMS2OMSMessageReceiver(HTTPOMS2OMSReceiverDescriptor aDescriptor){
    descriptor = aDescriptor;
  }

  /**
   * The service's public address is read here, so the service must already exist. The result is
   * cached, so later changes to that address are not seen.
   */
  public synchronized OMS2OMSReceiverDescriptor getDescriptor() {
    if(publicDescriptor == null) {
      publicDescriptor = new HTTPOMS2OMSReceiverDescriptor(service.getPublicProtocol(), service.getPublicHost(), String.valueOf(service.getPublicPort()));
    }
    return publicDescriptor;
  }

  public synchronized AbstractHTTPService getHTTPService(){
    if (service == null){
      service = HTTPServiceFactory.createJettyService(descriptor.getProtocol(), descriptor.getHost(), Integer.parseInt(descriptor.getPort()),"/oms", "oms2oms.war");
    }
    return service;
  }
  
  public synchronized void start() throws Exception {
    getHTTPService().start();
    log.info("started local["+descriptor+"] public["+getDescriptor()+"]");
  }

  public synchronized void stop() {
    if(service != null){
      service.stop();
    }
    log.info("stopped local["+descriptor+"] public["+getDescriptor()+"]");
  }
}
