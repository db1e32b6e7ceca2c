/*
 * Contract OMS2OMSService uses to start, stop and prompt its incoming-message dispatcher.
 */
package de.welreren.spooler.oms2oms;

public interface OMS2OMSMessageDispatcherInt {
  
  void processNextMessage() throws Exception;

  void start() throws Exception;
  void stop();

}
